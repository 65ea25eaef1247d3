/*
 * Plays the village's map scripts, the shop and the field's rated run by pressing keys. Like the
 * menu tests, the class setup saves a new game on the village, and each test continues from it
 * with the slime held still. talkToRoa walks up to the speaker and answers every dialog, number
 * box and yes/no until the script ends, then returns the speaker names it saw. Script progress is
 * read and set through entityState(-1, 2, ...), and the map index through counterOp(2, 0, false).
 */
package forge.game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.combat.Hero;
import app.combat.Unit;

/** Map scripts, the shop, a rated run. Each test continues from the village save. */
public class ScriptTest {
	static GameCanvas game;
	static MapScene scene;

	@BeforeClass
	public static void village() throws Exception {
		scene = GameDriver.villageSave();
		game = GameDriver.game;
	}

	@Before
	public void fromSave() throws Exception {
		GameDriver.continueWithoutSlime();
	}

	/** Walks up into Roa and plays her script out, typing digit into the number box and answering the yes/no; returns the speakers seen. */
	static Vector talkToRoa(int digit, boolean yes) throws Exception {
		// Presses up at most 80 times until walking into Roa opens a dialog.
		for (int i = 0; i < 80 && game.dialogState == null; i++) {
			GameDriver.press(13);
		}
		Vector speakers = new Vector();
		// Runs while a dialog or choice is open or the phase is 14, so the frames between script
		// steps are waited out. It stops at 300 rounds.
		for (int i = 0; i < 300 && (game.dialogState != null || game.choiceLines != null || scene.counterOp(0, 0, false) == 14); i++) {
				if (game.dialogState != null) {
				// A missing speaker is stored as "".
				speakers.addElement(MapScene.speakerName == null ? "" : MapScene.speakerName);
				GameDriver.press(5);
			} else if (game.choiceLines != null && game.inputOpen) {
				// The key index equals the digit typed, as the inputValue check shows.
				GameDriver.press(digit);
				assertEquals(digit, game.inputValue);
				GameDriver.press(19);
			} else if (game.choiceLines != null) {
				if (!yes) {
					// Pressing 16 first makes the 19 that follows answer no.
					GameDriver.press(16);
				}
				GameDriver.press(19);
			} else {
				GameDriver.frames(1);
			}
		}
		return speakers;
	}

	@Test
	public void roasScriptSpeaksTakesANumberBranchesOnYesRewardsAndItsTimerRingsLater() throws Exception {
		int money = scene.player.getStat(6);
		int potions = Hero.consumables[0][1];
		Vector speakers = talkToRoa(1, true);
		assertTrue(speakers.contains("\u7f57\u4e9a"));
		assertTrue(speakers.contains("\u73c0\u5c14"));
		// Typing 1 gives two potions.
		assertEquals("input 1: two potions", potions + 2, Hero.consumables[0][1]);
		assertEquals("yes: the money reward", money + 100, scene.player.getStat(6));
		assertEquals(scene.player.getStat(8), scene.player.getStat(2));
		assertEquals(0, NpcRunner.current);
		assertEquals(2, scene.entityState(-1, 2, 0, false));
		boolean bell = false;
		// Waits up to 200 frames for a dialog spoken by the timer's speaker.
		for (int i = 0; i < 200 && !bell; i++) {
			GameDriver.frames(1);
			bell = game.dialogState != null && "\u8a79\u59c6\u65af".equals(MapScene.speakerName);
		}
		assertTrue("the timer fired its event", bell);
	}

	@Test
	public void answeringNoLeavesTheRewardAndTheTalkRepeats() throws Exception {
		int money = scene.player.getStat(6);
		talkToRoa(0, false);
		assertEquals(money, scene.player.getStat(6));
		// Progress stays at 1, so talking to Roa again plays the same script.
		assertEquals(1, scene.entityState(-1, 2, 0, false));
	}

	@Test
	public void theShopSellsForMoneyAndRefusesWithoutEnoughOrWithAFullBag() throws Exception {
		// Progress 2 makes Roa open the shop list, which is phase 8.
		scene.entityState(-1, 2, 2, true);
		talkToRoa(0, true);
		assertEquals("the shop list is open", 8, scene.counterOp(0, 0, false));
		Hero hero = scene.player;
		int money = hero.getStat(6);
		int potions = Hero.consumables[0][1];
		// The price is column 9 of item 14, the item that the purchase adds to the first
		// consumable count.
		int price = hero.queryAttribute(14, 9, null);
		GameDriver.press(19);
		GameDriver.press(19);
		assertEquals(money - price, hero.getStat(6));
		assertEquals(potions + 1, Hero.consumables[0][1]);
		// One coin short: the purchase is refused, money stays the same and message 13 shows.
		hero.values[6] = price - 1;
		GameDriver.press(19);
		GameDriver.press(19);
		assertEquals(price - 1, hero.getStat(6));
		assertTrue(GameDriver.shown(GameCanvas.getLabel(GameCanvas.labels[16], 13)));
		hero.values[6] = 1000;
		// Fills every bag cell, so the purchase is refused for a full bag even with enough money,
		// and message 8 shows.
		for (int i = 0; i < Hero.slotCount; i++) {
			Hero.slots[i][0] = 1;
			Hero.slots[i][1] = 1;
		}
		GameDriver.press(19);
		GameDriver.press(19);
		assertEquals(1000, hero.getStat(6));
		assertTrue(GameDriver.shown(GameCanvas.getLabel(GameCanvas.labels[16], 8)));
		GameDriver.press(20);
		assertTrue(GameDriver.waitPhase(6, 20));
	}

	@Test
	public void theGateLeadsToTheFieldWhereTheBossClosesARatedRun() throws Exception {
		// Walks up until the hero's row is 5 or less, then presses 16 until the map index leaves
		// 0.
		for (int i = 0; i < 40 && scene.player.attrs[1] > 5; i++) {
			GameDriver.press(13);
		}
		for (int i = 0; i < 80 && scene.counterOp(2, 0, false) == 0; i++) {
			GameDriver.press(16);
		}
		GameDriver.settle();
		assertEquals(1, scene.counterOp(2, 0, false));
		assertEquals("the entry script started a rated run", 1, scene.lastMode);
		Unit boss = null;
		for (int i = 0; i < scene.activeSprites.size(); i++) {
			if (((Unit) scene.activeSprites.elementAt(i)).kind == 27) {
				boss = (Unit) scene.activeSprites.elementAt(i);
			}
		}
		boss.values[4] = 0; // no dodge
		// Damage larger than values[2] by 99.
		boss.takeDamage(boss.values[2] + 99, 0);
		// Confirms the dialogs that follow the death until lastMode leaves 1.
		for (int i = 0; i < 100 && scene.lastMode == 1; i++) {
			if (game.dialogState != null) {
				GameDriver.press(5);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals("the boss's death closed the run", 0, scene.lastMode);
		// After the run, all four rating columns of the first row hold a value of 0 or more.
		for (int column = 0; column < 4; column++) {
			assertTrue(scene.chapterRatings[0][column] >= 0);
		}
	}
}
