package forge.game;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device and plays it with key events.
 */
public class GameDriver {
	static GameCanvas game;

	/** Starts the MIDlet through MicroEmulator and waits for the title. */
	static synchronized GameCanvas start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread() {
				public void run() {
					Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "forge.game.Main"});
				}
			};
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 60000;
			while ((Main.display == null || Main.display.state != GameCanvas.STATE_TITLE) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			game = Main.display;
			if (game == null || game.state != GameCanvas.STATE_TITLE) {
				throw new IllegalStateException("the game did not reach its title");
			}
		}
		return game;
	}

	/** Waits until the loop has run n more frames; fails when the loop has stopped. */
	static void frames(int n) throws InterruptedException {
		int target = game.frameCounter + n;
		int last = game.frameCounter;
		long stall = System.currentTimeMillis() + 5000;
		while (game.frameCounter < target) {
			Thread.sleep(5);
			if (game.frameCounter != last) {
				last = game.frameCounter;
				stall = System.currentTimeMillis() + 5000;
			} else if (System.currentTimeMillis() > stall) {
				throw new IllegalStateException("the game loop stopped");
			}
		}
	}

	/** Presses and releases a key (game key index), one frame apart. */
	static void press(int key) throws InterruptedException {
		game.keyPressed(GameCanvas.keyCodeOf(key));
		frames(1);
		game.keyReleased(GameCanvas.keyCodeOf(key));
		frames(1);
	}

	/** Holds a key down for n frames. */
	static void hold(int key, int n) throws InterruptedException {
		game.keyPressed(GameCanvas.keyCodeOf(key));
		frames(n);
		game.keyReleased(GameCanvas.keyCodeOf(key));
		frames(1);
	}

	/** Waits up to n frames for the scene to reach a phase. */
	static boolean waitPhase(int phase, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			if (game.state == GameCanvas.STATE_PLAY && game.scene.counterOp(0, 0, false) == phase && game.dialogState == null) {
				return true;
			}
			frames(1);
		}
		return false;
	}

	/** Plays until the scene is in play (phase 6) with nothing open: dialogs are closed with ok, key prompts answered. */
	static void settle() throws Exception {
		for (int i = 0; i < 1500 && !(game.scene.counterOp(0, 0, false) == 6 && game.dialogState == null && MapScene.buttonMask == 0); i++) {
			if (game.dialogState != null) {
				press(5);
			} else if (MapScene.buttonMask != 0) {
				int key = 0;
				while ((MapScene.buttonMask >> key & 1) == 0) {
					key++;
				}
				press(key);
			} else {
				frames(1);
			}
		}
		if (game.scene.counterOp(0, 0, false) != 6) {
			throw new IllegalStateException("play did not resume, phase " + game.scene.counterOp(0, 0, false));
		}
	}

	/** New game from the title, through the start script and the village's entry cutscene. */
	static void newGame() throws Exception {
		start();
		if (game.state != GameCanvas.STATE_TITLE) {
			GameCanvas.reset();
			frames(2);
		}
		press(5);
		settle();
	}

	/** Back to the title as a finished run goes, then Continue: the last save is loaded. */
	static void continueGame() throws Exception {
		GameCanvas.reset();
		frames(2);
		press(14);
		press(5);
		settle();
	}

	/** Waits until the hero stands or walks again, so that keys reach her. */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 100 && game.scene.player.attrs[9] >= 2; i++) {
			frames(1);
		}
	}

	/** Whether one of the three rising message lines shows text. */
	static boolean shown(String text) {
		for (int i = 0; i < 3; i++) {
			if (text.equals(game.scene.messageBox.texts[i])) {
				return true;
			}
		}
		return false;
	}

	/** A new game saved on the village, the start every test of a class continues from. */
	static MapScene villageSave() throws Exception {
		newGame();
		if (!game.scene.save()) {
			throw new IllegalStateException("the village was not saved");
		}
		return game.scene;
	}

	/** Continues from the save with the cutscene's slime held still, so that it blocks no way. */
	static void continueWithoutSlime() throws Exception {
		continueGame();
		for (int i = 0; i < game.scene.activeSprites.size(); i++) {
			app.combat.Unit unit = (app.combat.Unit) game.scene.activeSprites.elementAt(i);
			unit.paused = unit.kind == 1;
		}
	}
}
