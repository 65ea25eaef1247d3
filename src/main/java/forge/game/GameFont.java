package forge.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's small font over the MIDP Font: plain and outlined strings.
 */
public final class GameFont {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Draws s with a Graphics anchor (0 = top left); color -1 is white. */
	public final void drawString(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setFont(font);
		g.setColor(color == -1 ? 0xFFFFFF : color);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public final int stringWidth(String s, boolean unused) {
		return font.stringWidth(s);
	}

	/** With outline set, s is first drawn one pixel around in outlineColor. */
	public final void drawText(Graphics g, int x, int y, String s, int anchor, int outline, int color, int outlineColor) {
		if (s == null) {
			return;
		}
		if (outline != 0) {
			drawString(g, s, x - 1, y, anchor, outlineColor);
			drawString(g, s, x + 1, y, anchor, outlineColor);
			drawString(g, s, x, y - 1, anchor, outlineColor);
			drawString(g, s, x, y + 1, anchor, outlineColor);
		}
		drawString(g, s, x, y, anchor, color);
	}
}
