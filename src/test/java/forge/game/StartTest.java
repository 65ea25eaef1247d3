package forge.game;

import static org.junit.Assert.*;

import org.junit.Test;

import app.combat.Hero;
import app.combat.Unit;

/** Start, new game, walk. */
public class StartTest {

	@Test
	public void startShowsTitleThenNewGameEntersTheVillageWithItsHud() throws Exception {
		GameCanvas game = GameDriver.start();
		GameCanvas.reset();
		GameDriver.frames(2);
		assertEquals(GameCanvas.STATE_TITLE, game.state);
		assertFalse("no Continue without a save", game.scene.hasSave());
		GameDriver.press(5);
		MapScene scene = game.scene;
		// the entry cutscene walks the hero along a computed path, her walk frames running on, up to its key prompt
		int last = -1;
		for (int i = 0; i < 600 && MapScene.buttonMask == 0; i++) {
			if (game.dialogState != null) {
				GameDriver.press(5);
				last = -1;
			} else {
				GameDriver.frames(1);
				int frame = scene.player.attrs[9] == 1 ? scene.player.state[9] : -1;
				assertTrue("the walk frame moved on", frame < 0 || frame != last);
				last = frame;
			}
		}
		GameDriver.settle();
		assertEquals(0, scene.counterOp(2, 0, false));
		assertEquals("Oak Village", scene.mapName);
		// the entry cutscene walked the hero to 6,7 and spawned a slime at 9,7
		assertEquals(6, scene.player.attrs[0]);
		assertEquals(7, scene.player.attrs[1]);
		boolean slime = false;
		for (int i = 0; i < scene.activeSprites.size(); i++) {
			slime |= ((Unit) scene.activeSprites.elementAt(i)).kind == 1;
		}
		assertTrue(slime);
		// the hero table's stats and charges, and the HUD panel's layout
		assertEquals(1, scene.player.getStat(7));
		assertTrue(scene.player.getStat(2) > 0);
		assertEquals(3, Hero.charges[0][1]);
		assertEquals(14, scene.menu.panelCoords.length);
		assertTrue(scene.player.state[5] >= 0);
	}

	@Test
	public void directionKeysWalkUntilAWallAndTheCameraFollows() throws Exception {
		GameDriver.newGame();
		MapScene scene = GameDriver.game.scene;
		Hero hero = scene.player;
		GameDriver.press(15);
		short camera = scene.viewState[14];
		GameDriver.hold(15, 60);
		assertEquals("the wall at column 0 stops the hero", 1, hero.attrs[0]);
		assertEquals(7, hero.attrs[1]);
		assertTrue("the camera followed", scene.viewState[14] > camera);
		GameDriver.hold(13, 6);
		assertTrue(hero.attrs[1] < 7);
	}

	@Test
	public void aQuickSecondPressDashes() throws Exception {
		GameDriver.newGame();
		Hero hero = GameDriver.game.scene.player;
		GameDriver.press(4);
		GameDriver.game.keyPressed(GameCanvas.keyCodeOf(4));
		GameDriver.frames(1);
		assertEquals(8, hero.attrs[9]);
		GameDriver.game.keyReleased(GameCanvas.keyCodeOf(4));
	}
}
