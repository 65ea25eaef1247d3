package forge.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game canvas, shows it and starts its loop.
 */
public final class Main extends MIDlet {
	public static GameCanvas display;
	public static GameFont font;

	protected void startApp() {
		if (display == null) {
			font = new GameFont();
			display = new GameCanvas();
			Display.getDisplay(this).setCurrent(display);
			new Thread(display).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		display.running = false;
	}
}
