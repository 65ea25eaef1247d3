package zjq.util;

import forge.game.GameCanvas;
import forge.game.Main;

/**
 * Three centred message lines that rise from the bottom of the screen until a quarter of its
 * height; MapScene.paint draws them.
 */
public final class MessageBox {

	/**
	 * Pixels a live line rises per update.
	 */
	private static final int SPEED = 2;

	/**
	 * Per line: [0] x, [1] rise above the bottom edge, [2] and [3] unused, [4] 1 while live.
	 * A line is drawn while its rise is under screenHeight / 4, so a free line keeps a rise of
	 * Short.MAX_VALUE.
	 */
	public short[][] entries = new short[3][5];
	public String[] texts = new String[3];
	/**
	 * Updates left until the newest line has risen out; 0 when no line is rising.
	 */
	public int timer;

	public MessageBox() {
		clear();
	}

	/**
	 * Shows text on a free line, or on the oldest one when all three are live. The other live
	 * lines move up one line height so that none overlap.
	 */
	public void show(String text) {
		int slot = -1;
		for (int i = 0; i < 3; i++) {
			if (entries[i][4] == 0) {
				slot = i;
				break;
			}
		}
		if (slot == -1) {
			slot = 0;
			for (int i = 1; i < 3; i++) {
				if (entries[i][1] > entries[slot][1]) {
					slot = i;
				}
			}
		}
		int line = Main.display.lineHeight;
		for (int i = 0; i < 3; i++) {
			if (i != slot && entries[i][4] != 0) {
				entries[i][1] = (short) (entries[i][1] + line);
			}
		}
		// The line starts one line height and a little above the bottom edge, where its top is.
		int start = line + 4;
		texts[slot] = text;
		entries[slot][0] = (short) ((GameCanvas.screenWidth - Main.font.stringWidth(text, true)) / 2);
		entries[slot][1] = (short) start;
		entries[slot][4] = 1;
		timer = (GameCanvas.screenHeight / 4 - start) / SPEED + 1;
	}

	/**
	 * Raises each live line; one that reaches a quarter of the screen height is freed, so a line
	 * never rises on while the HUD that frees it is not drawn.
	 */
	public void update() {
		for (int i = 0; i < 3; i++) {
			if (entries[i][4] != 0) {
				entries[i][1] = (short) (entries[i][1] + SPEED);
				if (entries[i][1] >= GameCanvas.screenHeight / 4) {
					free(i);
				}
			}
		}
		if (timer > 0) {
			timer--;
		}
	}

	/**
	 * Frees all three lines.
	 */
	public void clear() {
		for (int i = 0; i < 3; i++) {
			free(i);
		}
		timer = 0;
	}

	private void free(int i) {
		entries[i][1] = Short.MAX_VALUE;
		entries[i][4] = 0;
		texts[i] = "";
	}
}
