/*
 * Checks the in-game menu and its screens, saving, continuing and the autosave by pressing keys in
 * one running game. The class setup plays a new game and saves it on the village. Before each test
 * the game continues from that save with the slime held still, so every test starts on the same
 * map. Tests read the scene's phase through counterOp(0, 0, false), where 6 is play and 7 is the
 * menu, and read menu and hero state directly. They paint into an offscreen image so that each
 * screen's drawing code runs.
 */
package forge.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.combat.Hero;
import zjq.util.Clock;

/** The game menu and its screens, saving and continuing. */
public class MenuTest {
	/**
	 * Filled once by the class setup and shared by every test; the scene object stays the same
	 * across continues.
	 */
	static GameCanvas game;
	static MapScene scene;

	@BeforeClass
	public static void village() throws Exception {
		// Plays the new game and writes the save that each later continue loads.
		scene = GameDriver.villageSave();
		game = GameDriver.game;
	}

	@Before
	public void fromSave() throws Exception {
		// Reloads the last save before each test, so a test's edits to the hero or bag do not
		// carry into the next one unless that test saved them.
		GameDriver.continueWithoutSlime();
	}

	/**
	 * Each press waits one frame after the key goes down and one after it comes up, so the loop
	 * handles each key before the next one.
	 */
	static void keys(int[] keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			GameDriver.press(keys[i]);
		}
	}

	/** Draws what the player sees now into an image, as the phone's screen does. */
	static void draw() {
		// Paints into a fresh screen-sized image, which runs the current screen's drawing code
		// outside the game loop.
		game.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
	}

	@Test
	public void theMenuOpensEachScreenAndClosesBackToPlay() throws Exception {
		// In play, key 19 opens the menu, which is phase 7.
		GameDriver.press(19);
		assertEquals(7, scene.counterOp(0, 0, false));
		for (int entry = 1; entry < 6; entry++) {
			// Each 16 moves the menu entry on by one, so after the press the entry index equals
			// the loop counter, from 1 to 5.
			GameDriver.press(16);
			assertEquals(entry, EnhanceScreen.menuIndex);
			GameDriver.press(19);
			// A cursor of -1 means the menu list has the focus; 0 or more means an opened screen
			// has it.
			assertTrue("screen " + entry + " has the focus", scene.menu.cursor >= 0);
			if (entry == 3) {
				// On the chapter map screen, the cursor sits on the hero's column, attrs[0].
				assertEquals("the chapter map marks the hero's place", scene.player.attrs[0], scene.menu.cursor);
			}
			if (entry == 4) {
				assertNotNull("the quest panel's text", scene.menu.messageLines);
			}
			draw();
			GameDriver.press(20);
			assertEquals("back from screen " + entry, -1, scene.menu.cursor);
		}
		// A second 20 leaves the menu; play resumes within ten frames.
		GameDriver.press(20);
		assertTrue(GameDriver.waitPhase(6, 10));
	}

	@Test
	public void theBagEquipsEnhancesShowsDetailsSellsAndTakesOff() throws Exception {
		Hero hero = scene.player;
		// Puts item 2 in the first bag cell with count 1 and level 0. After enhancing, a level of
		// 1 marks success and selects message 17 over 18.
		Hero.slots[0][0] = 2;
		Hero.slots[0][1] = 1;
		Hero.slots[0][2] = 0;
		int attack = hero.getStat(0);
		keys(new int[]{19, 16, 19, 16, 16, 16});
		assertEquals(0, scene.menu.cursor);
		keys(new int[]{19, 19});
		assertEquals("the iron sword is worn", 2, Hero.quickSlots[0][0]);
		assertEquals("the wooden one went to the bag", 1, Hero.slots[0][0]);
		assertTrue(hero.getStat(0) > attack);
		int money = hero.getStat(6);
		// The enhance cost is column 12 of item 1, the wooden sword that the swap put into the
		// bag.
		int cost = hero.queryAttribute(1, 12, null);
		keys(new int[]{19, 14, 19});
		draw();
		GameDriver.press(19);
		assertEquals("enhancing costs its money, won or lost", money - cost, hero.getStat(6));
		assertTrue(GameDriver.shown(GameCanvas.getLabel(GameCanvas.labels[16], Hero.slots[0][2] == 1 ? 17 : 18)));
		keys(new int[]{14, 14, 19});
		assertNotNull("details of the item", EnhanceScreen.hoverText);
		draw();
		keys(new int[]{20, 14, 14, 19});
		// Selling pays column 9 divided by ten in integer division; the wooden sword's 60 gives 6.
		assertEquals("sold for a tenth of its price", money - cost + hero.queryAttribute(1, 9, null) / 10, hero.getStat(6));
		assertEquals(0, Hero.slots[0][0]);
		// Taking the armour off empties its worn slot and puts item 4 in the first bag cell.
		keys(new int[]{15, 16, 19, 14, 19});
		assertEquals("the armour was taken off", 0, Hero.quickSlots[1][0]);
		assertEquals(4, Hero.slots[0][0]);
		// Item 14 with count 2 in the second bag cell; using it leaves 1.
		Hero.slots[1][0] = 14;
		Hero.slots[1][1] = 2;
		keys(new int[]{16, 16, 16, 19, 19});
		assertEquals("a bag item that is not equipment is used from its own cell", 1, Hero.slots[1][1]);
		keys(new int[]{20, 20});
		assertTrue(GameDriver.waitPhase(6, 10));
	}

	@Test
	public void theSystemMenuTogglesAutoPotionShowsHelpAndAboutAndSavesOnYes() throws Exception {
		// With no save at the start, hasSave turning true after the yes answer shows that this
		// answer is what wrote the save.
		scene.deleteSave();
		boolean setting = MapScene.saveEnabled;
		keys(new int[]{19, 16, 16, 16, 16, 16, 19, 14, 19});
		assertEquals(!setting, MapScene.saveEnabled);
		assertNotNull(game.dialogState);
		assertNull("no script speaker over the setting's message", MapScene.speakerName);
		// 5 closes the setting's message, and the keys that follow open the help screen.
		keys(new int[]{5, 14, 19});
		assertTrue(game.showHelp);
		draw();
		keys(new int[]{20, 14, 19});
		assertTrue(game.showInfo);
		draw();
		keys(new int[]{20, 14, 19});
		assertNotNull("the save prompt", game.choiceLines);
		assertFalse(scene.hasSave());
		GameDriver.press(19);
		assertTrue(GameDriver.waitPhase(6, 10));
		assertTrue(scene.hasSave());
		// The flag is static, so it is put back for the other tests in this JVM.
		MapScene.saveEnabled = setting;
	}

	@Test
	public void aSkillCoolsDownInPlayAfterAMenuVisit() throws Exception {
		// Two charges, so one use is seen dropping the count to 1 and a second use to 0.
		Hero.charges[0][1] = 2;
		// Waits for the hero to stand or walk, because keys sent during another animation state
		// would not reach her.
		GameDriver.idle();
		GameDriver.press(1);
		assertEquals(1, Hero.charges[0][1]);
		keys(new int[]{19, 20});
		assertTrue(GameDriver.waitPhase(6, 10));
		// Longer than the 3 s cooldown, with the menu visit behind it, so the second use only
		// works if the cooldown went on counting in play.
		Thread.sleep(3200);
		GameDriver.idle();
		GameDriver.press(1);
		assertEquals("the 3 s cooldown ran out in play", 0, Hero.charges[0][1]);
	}

	@Test
	public void continueBringsBackTheSavedGameAndTheAutosaveKeepsIt() throws Exception {
		Hero hero = scene.player;
		// Walks the hero left so that the saved column can be checked against the new game's
		// start.
		GameDriver.hold(15, 20);
		hero.values[6] = 777;
		Hero.slots[3][0] = 9;
		Hero.slots[3][1] = 1;
		scene.entityState(-1, 2, 2, true);
		scene.chapterRatings[1][3] = 2;
		// 133 read back as a signed byte would be 133 - 256 = -123, so this checks that the save
		// keeps values above 127.
		scene.chapterRatings[1][1] = 133;
		int col = hero.attrs[0];
		// Restarting and then moving clock 12 back 40 s makes the saved autosave clock show at
		// least 40000 ms.
		Clock.restart(12);
		Clock.adjust(12, -40000);
		assertTrue(scene.save());
		// Resets the live clock, so a large elapsed value after the continue can only come from
		// the save.
		Clock.restart(12);
		// Changes money, bag, script progress and rating after saving; the continue must bring
		// back the saved values.
		hero.values[6] = 1;
		Hero.slots[3][0] = 0;
		scene.entityState(-1, 2, 1, true);
		scene.chapterRatings[1][3] = -1;
		GameDriver.hold(16, 10);
		GameDriver.continueGame();
		assertEquals(0, scene.counterOp(2, 0, false));
		assertEquals(col, hero.attrs[0]);
		assertEquals(777, hero.getStat(6));
		assertEquals(9, Hero.slots[3][0]);
		assertEquals("script progress", 2, scene.entityState(-1, 2, 0, false));
		assertEquals("ratings", 2, scene.chapterRatings[1][3]);
		assertEquals("a count above 127", 133, scene.chapterRatings[1][1]);
		assertTrue("the autosave interval goes on from the saved point", Clock.elapsed(12) >= 40000);
		hero.values[6] = 555;
		// Moves the autosave clock back one whole interval so that the autosave falls due. Five
		// frames let the loop save the 555 coins, which the next continue then loads.
		Clock.adjust(12, -Hero.intervalMs);
		GameDriver.frames(5);
		hero.values[6] = 1;
		GameDriver.continueGame();
		assertEquals("the autosave came due and saved", 555, hero.getStat(6));
	}
}
