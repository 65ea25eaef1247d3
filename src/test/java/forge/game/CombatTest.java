/*
 * Drives the running game from a village save and checks fighting, drops, skills, potions and
 * death. The class loads the save once into scene, and before each test it turns saving on and
 * calls GameDriver.continueGame, so every test starts from that save. Tests press or hold key
 * codes through GameDriver, step frames, and read or set units' state, values and attrs arrays
 * directly. Hero's static bag, consumables and charges tables are set by hand where a test needs a
 * full or empty row.
 */
package forge.game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.combat.Hero;
import app.combat.MapSlot;
import app.combat.Unit;
import zjq.combat.EffectSprite;

/** Fight, drops, skills, consumables, death. Each test continues from the village save. */
public class CombatTest {
	/**
	 * The scene that villageSave returns once; every test and helper reads the slime and hero from
	 * it.
	 */
	static MapScene scene;

	@BeforeClass
	public static void village() throws Exception {
		scene = GameDriver.villageSave();
	}

	@Before
	public void fromSave() throws Exception {
		// The game-over test turns this off, so each test sets it back on before continuing from
		// the save.
		MapScene.saveEnabled = true;
		GameDriver.continueGame();
	}

	/**
	 * The first active sprite of kind 1, or null when there is none, in which case the calling
	 * test fails on its first use.
	 */
	static Unit slime() {
		for (int i = 0; i < scene.activeSprites.size(); i++) {
			Unit unit = (Unit) scene.activeSprites.elementAt(i);
			if (unit.kind == 1) {
				return unit;
			}
		}
		return null;
	}

	/** Walks right to the slime and swings until it falls. */
	static void killSlime(Unit slime) throws Exception {
		// Key 16 walks right, as the loop below shows. At most 120 presses, stopping once attrs[9]
		// is 3 or state[5] turns negative; each press refills the hero's health from values[8], so
		// she cannot die while fighting.
		GameDriver.hold(16, 6);
		for (int i = 0; i < 120 && slime.attrs[9] != 3 && slime.state[5] >= 0; i++) {
			scene.player.values[2] = scene.player.values[8];
			if (Math.abs(slime.state[0] - scene.player.state[0]) > 30) {
				// Farther than 30 pixels away the hero walks toward the slime (16 right, 15 left);
				// otherwise key 5 swings.
				GameDriver.press(slime.state[0] > scene.player.state[0] ? 16 : 15);
			} else {
				GameDriver.press(5);
			}
		}
	}

	@Test
	public void attacksHurtTheMonsterAndAKillPaysExperienceAndMoney() throws Exception {
		Unit slime = slime();
		byte[] order = new byte[4];
		// A point 48 pixels to the slime's left must make direction 3 its first choice; the same
		// offset to its right makes it choose 1.
		slime.shuffleDirections(order, slime.state[0] - 48, slime.state[1]);
		assertEquals("a walker that bumps a unit turns to strike the hero on its left", 3, order[0]);
		slime.shuffleDirections(order, slime.state[0] + 48, slime.state[1]);
		assertEquals("or on its right", 1, order[0]);
		int money = scene.player.getStat(6);
		int experience = scene.player.getStat(20);
		killSlime(slime);
		assertEquals("its health ran out", 0, slime.values[2]);
		// Passes when experience rose or when the level (stat 7) is above 1.
		assertTrue(scene.player.getStat(20) > experience || scene.player.getStat(7) > 1);
		// Money grows by exactly the slime's values[12], and the shown message is label 19
		// followed by that amount.
		assertEquals(money + slime.values[12], scene.player.getStat(6));
		assertTrue(GameDriver.shown(GameCanvas.getLabel(GameCanvas.labels[19], 0) + slime.values[12]));
	}

	@Test
	public void enoughExperienceLevelsUpWithItsEffect() throws Exception {
		Hero hero = scene.player;
		int attack = hero.getStat(0);
		hero.addValue(18, 20);
		assertEquals(2, hero.getStat(7));
		assertTrue(hero.getStat(0) > attack);
		assertEquals(hero.getStat(8), hero.getStat(2));
		assertTrue("the level-up effect plays over the hero", hero.dying);
		GameDriver.frames(30);
		assertFalse("and ends", hero.dying);
	}

	@Test
	public void aKilledMonsterDropsAnItemThatWalkingOntoPicksUp() throws Exception {
		Unit slime = slime();
		slime.values[8] = 1000;
		killSlime(slime);
		MapSlot drop = null;
		for (int i = 0; i < scene.effectSlots.length; i++) {
			// An effect slot whose state[5] is 255 holds a drop; the last such slot found is
			// taken.
			if (scene.effectSlots[i].state[5] == 255) {
				drop = scene.effectSlots[i];
			}
		}
		assertNotNull("the slime dropped an item", drop);
		int item = drop.attrs[5];
		for (int i = 0; i < 40 && drop.state[5] == 255; i++) {
			// Steps one axis at a time, columns first: 16 right, 15 left, then 14 when the drop's
			// state[1] is greater, else 13.
			GameDriver.press(drop.state[0] > scene.player.state[0] ? 16 : drop.state[0] < scene.player.state[0] ? 15 : drop.state[1] > scene.player.state[1] ? 14 : 13);
		}
		assertEquals("picked up", -1, drop.state[5]);
		// The picked item may be in an equipment slot, a consumable row with a count above 0, or a
		// charge row.
		boolean held = false;
		for (int i = 0; i < Hero.slots.length; i++) {
			held |= Hero.slots[i][0] == item;
		}
		for (int i = 0; i < Hero.consumables.length; i++) {
			held |= Hero.consumables[i][0] == item && Hero.consumables[i][1] > 0;
		}
		for (int i = 0; i < Hero.charges.length; i++) {
			held |= Hero.charges[i][0] == item;
		}
		assertTrue(held);
	}

	@Test
	public void aFullBagWarnsAndLeavesTheDrop() throws Exception {
		for (int i = 0; i < Hero.slotCount; i++) {
			Hero.slots[i][0] = 1;
			Hero.slots[i][1] = 1;
		}
		// Builds a drop by hand in slot 0 at cell (5, 7); holding 15 for 10 presses walks the hero
		// left onto it.
		MapSlot drop = scene.effectSlots[0];
		drop.active = true;
		drop.state[5] = 255;
		drop.frames = new short[1][1];
		drop.attrs[5] = 7;
		drop.attrs[9] = 7;
		drop.snapToCell(5, 7, true);
		GameDriver.hold(15, 10);
		assertEquals(255, drop.state[5]);
		assertFalse(drop.active);
		String full = GameCanvas.getLabel(GameCanvas.labels[16], 8);
		assertTrue(GameDriver.shown(full));
	}

	@Test
	public void skillKeysSpendAChargeCoolDownAndTheScreenWideSkillStrikes() throws Exception {
		Unit slime = slime();
		int health = slime.values[2];
		slime.values[4] = 0; // no dodge: the effect strikes on one frame only
		GameDriver.idle();
		// Key 7 uses charge row 2, leaving a count of 1; the loop then waits up to 60 frames for
		// the health drop while looking for an EffectSprite.
		GameDriver.press(7);
		assertEquals(1, Hero.charges[2][1]);
		boolean effect = false;
		for (int i = 0; i < 60 && slime.values[2] == health; i++) {
			GameDriver.frames(1);
			effect |= scene.pendingSprites.size() > 0 && scene.pendingSprites.elementAt(0) instanceof EffectSprite;
		}
		assertTrue("the skill effect was cast", effect);
		assertTrue("it struck the slime across the screen", slime.values[2] < health);
		GameDriver.idle();
		GameDriver.press(7);
		assertEquals("a cooling skill spends nothing", 1, Hero.charges[2][1]);
		assertTrue(GameDriver.shown(GameCanvas.getLabel(GameCanvas.labels[16], 2)));
		Hero.charges[1][1] = 0;
		GameDriver.idle();
		GameDriver.press(3);
		assertTrue(GameDriver.shown(GameCanvas.getLabel(GameCanvas.labels[16], 1)));
	}

	@Test
	public void potionKeysHealAnEmptyRowSaysSoAndAutoPotionDrinksAtLowHealth() throws Exception {
		Hero hero = scene.player;
		Hero.consumables[0][1] = 1;
		hero.values[2] = 20;
		GameDriver.press(10);
		assertEquals(0, Hero.consumables[0][1]);
		// The heal is attribute 5 of the potion as a percent of max health: 25 with a max of 200
		// adds 50, so 20 becomes 70.
		assertEquals(20 + hero.queryAttribute(Hero.consumables[0][0], 5, null) * hero.getStat(8) / 100, hero.values[2]);
		GameDriver.press(10);
		String empty = GameCanvas.getLabel(GameCanvas.labels[16], 3);
		assertTrue(GameDriver.shown(empty));
		Hero.consumables[1][1] = 1;
		hero.values[2] = 20;
		Unit slime = slime();
		// Walks to the slime and stands there for up to 600 frames until row 1's single potion is
		// drunk without a key.
		for (int i = 0; i < 600 && Hero.consumables[1][1] == 1; i++) {
			if (Math.abs(slime.state[0] - hero.state[0]) > 30) {
				GameDriver.press(slime.state[0] > hero.state[0] ? 16 : 15);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals("struck below 30 %, the hero drank by herself", 0, Hero.consumables[1][1]);
	}

	@Test
	public void atZeroHealthTheGameOverDialogShowsAndClosesToTheTitle() throws Exception {
		MapScene.saveEnabled = false;
		Hero hero = scene.player;
		Unit slime = slime();
		hero.values[2] = 1;
		// Walking stops once health reaches 0; the loop ends when dialogState is set, which is a
		// String array whose first line is label 4 entry 15.
		for (int i = 0; i < 600 && GameDriver.game.dialogState == null; i++) {
			if (Math.abs(slime.state[0] - hero.state[0]) > 30 && hero.values[2] > 0) {
				GameDriver.press(slime.state[0] > hero.state[0] ? 16 : 15);
			} else {
				GameDriver.frames(1);
			}
		}
		assertEquals(0, hero.values[2]);
		assertEquals(GameCanvas.getLabel(GameCanvas.labels[4], 15), ((String[]) GameDriver.game.dialogState)[0]);
		assertNull("no script speaker over it", MapScene.speakerName);
		GameDriver.press(5);
		assertEquals(GameCanvas.STATE_TITLE, GameDriver.game.state);
	}
}
