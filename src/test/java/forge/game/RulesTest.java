/*
 * Checks GameCanvas's static helpers for tables, text, keys and saved arrays, together with Clock,
 * MessageBox, PathFinder and quest records. The game is started once for the class because the
 * helpers read its item table, font and frame loop. The choice, path and quest tests also start a
 * new game first. The key test runs the loop in its loading state, so frames clear input without
 * acting on it, and it restores the previous state afterwards.
 */
package forge.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import zjq.util.Clock;
import zjq.util.MessageBox;

/** Rules of the canvas's tables, text, keys and saves, the clocks, message lines, path finding and quests. */
public class RulesTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameDriver.start();
	}

	@Test
	public void tableCellsTextColumnsAndRowsOutOfRange() {
		// Columns are read by index: 0 is the name, 3 is attack, 5 is healing and 9 is the price.
		Vector items = game.itemTable;
		String[] text = new String[1];
		assertEquals("Wooden Sword's attack", 8, GameCanvas.tableValue(items, 1, 3, 0, null, false));
		// With a text array, a number cell also writes its decimal string into text[0].
		assertEquals(60, GameCanvas.tableValue(items, 1, 9, 0, text, false));
		assertEquals("60", text[0]);
		GameCanvas.tableValue(items, 1, 0, 0, text, false);
		assertEquals("Wooden Sword", text[0]);
		assertTrue(GameCanvas.isStringColumn(items, 0));
		assertFalse(GameCanvas.isStringColumn(items, 1));
		// The row count is taken as (size - 2) / 2; rows at the count or below 0 read as 0 instead
		// of throwing.
		int rows = (items.size() - 2) / 2;
		assertEquals("the last row, Elixir, heals 100", 100, GameCanvas.tableValue(items, rows - 1, 5, 0, null, false));
		assertEquals(0, GameCanvas.tableValue(items, rows, 5, 0, null, false));
		assertEquals(0, GameCanvas.tableValue(items, -1, 5, 0, null, false));
	}

	@Test
	public void textSplitsLabelsWrapsAndFormats() {
		// Each '|' splits the text, so empty pieces and a trailing empty piece stay, and "" gives
		// one empty line.
		assertArrayEquals(new String[]{"a", "b", "", "c", ""}, GameCanvas.splitLines("a|b||c|"));
		assertArrayEquals(new String[]{""}, GameCanvas.splitLines(""));
		assertEquals("y", GameCanvas.getLabel("x|y", 1));
		// An index past the last piece, or below 0, gives "".
		assertEquals("", GameCanvas.getLabel("x|y", 2));
		assertEquals("", GameCanvas.getLabel("x|y", -1));
		assertEquals("Ann has 3 coins", GameCanvas.format("{0} has {1} coins", new String[]{"Ann", "3"}));

		String words = "the quick brown fox jumps over the lazy dog again and again";
		// The width is in pixels, as measured by Main.font.
		String[] lines = game.wrapText(words + "|abcdefghijklmnopqrstuvwxyz0123456789|end", '|', 60);
		StringBuffer joined = new StringBuffer();
		int i = 0;
		// Collects the lines before the long word's first piece; joined with single spaces they
		// must equal the sentence, so lines break only at spaces and only the spaces are dropped.
		for (; i < lines.length && !lines[i].startsWith("abc"); i++) {
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals("the first piece breaks at spaces, nothing lost", words, joined.toString());
		assertTrue(i > 1);
		StringBuffer word = new StringBuffer();
		// The long word's pieces, joined together, must give the word back whole.
		for (; i < lines.length - 1; i++) {
			word.append(lines[i]);
		}
		assertEquals("a word wider than the width is cut", "abcdefghijklmnopqrstuvwxyz0123456789", word.toString());
		assertEquals("the '|' break is kept", "end", lines[lines.length - 1]);
		for (i = 0; i < lines.length; i++) {
			assertTrue(lines[i], Main.font.stringWidth(lines[i], true) <= 60);
		}
	}

	@Test
	public void eachGameKeyIsPressedAloneClearedAndHeldUntilReleased() throws Exception {
		int state = game.state;
		game.setState((byte) GameCanvas.STATE_LOADING); // the loop then only takes and clears the input
		try {
			int[] keys = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20};
			for (int n = 0; n < keys.length; n++) {
				int k = keys[n];
				int code = GameCanvas.keyCodeOf(k);
				game.keyPressed(code);
				int down = 0;
				// Builds a bitmask of every index from 0 to 20 that reads as down. Exactly one bit
				// must be set, so a code that maps to two indices, or to none, fails.
				for (int j = 0; j <= 20; j++) {
					down |= game.isKeyDown(j) ? 1 << j : 0;
				}
				assertEquals("key " + k, 1 << k, down);
				game.keyReleased(code);
				game.clearInput();
				// After a clear and one frame, neither the press nor the down state may remain.
				GameDriver.frames(1);
				assertFalse(game.isKeyPressed(k));
				assertFalse(game.isKeyDown(k));
			}
			int code = GameCanvas.keyCodeOf(16);
			game.keyPressed(code);
			GameDriver.frames(2);
			// A key still held stays down after the frames have cleared its press.
			assertTrue("held after the frames cleared its press", game.isKeyDown(16));
			game.keyReleased(code);
			GameDriver.frames(2);
			assertFalse(game.isAnyKeyDown());
		} finally {
			// Restored in finally, so a failed assertion does not leave the shared game in its
			// loading state.
			game.setState((byte) state);
		}
	}

	@Test
	public void arraysRoundTripThroughASave() throws Exception {
		// The extreme values of each type check that the written width is correct and that the
		// sign is kept.
		int[] ints = {Integer.MIN_VALUE, -1, 0, Integer.MAX_VALUE};
		short[] shorts = {Short.MIN_VALUE, -2, Short.MAX_VALUE};
		byte[] bytes = {Byte.MIN_VALUE, 0, Byte.MAX_VALUE};
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// The last argument selects the element type: 1 is int, 2 is short and 3 is byte. Null and
		// empty arrays are written as well.
		GameCanvas.writeArray(out, ints, 1);
		GameCanvas.writeArray(out, shorts, 2);
		GameCanvas.writeArray(out, bytes, 3);
		GameCanvas.writeArray(out, null, 1);
		GameCanvas.writeArray(out, new byte[0], 3);
		// A trailing int read back after the arrays shows that each array, null and empty
		// included, used exactly the bytes that reading takes.
		out.writeInt(12345);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
		assertArrayEquals(ints, (int[]) GameCanvas.readArray(in, 0, 1));
		assertArrayEquals(shorts, (short[]) GameCanvas.readArray(in, 0, 2));
		assertArrayEquals(bytes, (byte[]) GameCanvas.readArray(in, 0, 3));
		assertNull(GameCanvas.readArray(in, 0, 1));
		assertEquals(0, ((byte[]) GameCanvas.readArray(in, 0, 3)).length);
		assertEquals("the stream stays aligned", 12345, in.readInt());
	}

	@Test
	public void aChoiceAnswersYesWithLeftSoftAndNoWithTheSecondAnswerOrRightSoft() throws Exception {
		GameDriver.newGame();
		game.showChoice("Q?", 5);
		GameDriver.frames(2);
		// A choiceState of 0 means pending, 1 means yes and 2 means no.
		assertEquals("pending", 0, game.choiceState);
		GameDriver.press(19);
		assertEquals(1, game.choiceState);
		game.showChoice("Q?", 5);
		// 16 alone answers nothing; the 5 that follows picks the second answer.
		GameDriver.press(16);
		assertEquals(0, game.choiceState);
		GameDriver.press(5);
		assertEquals(2, game.choiceState);
		game.showChoice("Q?", 5);
		GameDriver.press(20);
		assertEquals(2, game.choiceState);
	}

	@Test
	public void aClockLeavesOutPausedTimeAndAdjustMovesIt() throws Exception {
		Clock.restart(17);
		// The 120 ms between pause and resume must not count, so elapsed stays under 60.
		Clock.pause(17);
		Thread.sleep(120);
		Clock.resume(17);
		assertTrue("paused time counted: " + Clock.elapsed(17), Clock.elapsed(17) < 60);
		// A negative adjust moves the start back, so elapsed grows by 5000.
		Clock.adjust(17, -5000);
		assertTrue(Clock.elapsed(17) >= 5000);
	}

	@Test
	public void messageLinesRiseAreFreedAndAFourthReusesTheOldest() {
		MessageBox box = new MessageBox();
		box.show("one");
		int slot = indexOf(box, "one");
		assertTrue(slot >= 0);
		// Column 1 of a line's entry is its height, which each update raises.
		int rise = box.entries[slot][1];
		// Read right after show, timer counts the updates until the line is freed.
		int updates = box.timer;
		box.update();
		assertTrue("rises", box.entries[slot][1] > rise);
		for (int i = 1; i < updates; i++) {
			box.update();
		}
		assertEquals("freed", -1, indexOf(box, "one"));
		assertEquals(0, box.timer);

		// Four lines into three slots, so the fourth overwrites the oldest.
		box.show("a");
		box.show("b");
		box.show("c");
		box.show("d");
		assertEquals("the oldest went", -1, indexOf(box, "a"));
		assertTrue(indexOf(box, "b") >= 0 && indexOf(box, "c") >= 0 && indexOf(box, "d") >= 0);
	}

	/**
	 * Returns the slot showing text, or -1, checking the same three slots as GameDriver.shown.
	 */
	static int indexOf(MessageBox box, String text) {
		for (int i = 0; i < 3; i++) {
			if (text.equals(box.texts[i])) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aPathWalksNeighbourPassableCellsAroundObstaclesAndNoneReachesAWall() throws Exception {
		GameDriver.newGame();
		MapScene scene = game.scene;
		// Four unit steps as column and row deltas; no diagonals.
		byte[][] dirs = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}};
		Vector obstacles = new Vector();
		obstacles.addElement(new byte[]{8, 9});
		// the wall at 8,10 and the obstacle above it send the walk up through row 8
		Vector path = new PathFinder(scene.player, obstacles, 7, 10, 9, 10, dirs, scene.cellData).path;
		assertEquals("shortest: 7,9 7,8 8,8 9,8 9,9 9,10", 6, path.size());
		int col = 7;
		int row = 10;
		for (int i = 0; i < path.size(); i++) {
			byte[] cell = (byte[]) path.elementAt(i);
			// Each step moves to a 4-neighbour of the previous cell, starting from 7,10. The path
			// holds the goal but not the start.
			assertEquals("a 4-neighbour step", 1, Math.abs(cell[0] - col) + Math.abs(cell[1] - row));
			assertTrue(scene.isPassable(cell[0], cell[1]));
			assertFalse(cell[0] == 8 && cell[1] == 9);
			col = cell[0];
			row = cell[1];
		}
		assertEquals(9, col);
		assertEquals(10, row);
		// A goal that cannot be reached gives an empty path, not null.
		assertEquals(0, new PathFinder(scene.player, obstacles, 7, 10, 5, 1, dirs, scene.cellData).path.size());
	}

	@Test
	public void questRecordsComeBackWithTheSave() throws Exception {
		GameDriver.newGame();
		MapScene scene = game.scene;
		// These two calls build quest record 0 as {3, 0, 1, 9}; a clone keeps that content apart
		// from what the load writes back.
		scene.npcRunner.act(0, 3, 0);
		scene.npcRunner.addItem(0, 9);
		byte[] saved = (byte[]) NpcRunner.records[0].clone();
		assertTrue(scene.save());
		// Changes quest 0 and starts quest 1 after the save; the continue must undo both.
		scene.npcRunner.act(0, 5, 2);
		scene.npcRunner.act(1, 1, 0);
		GameDriver.continueGame();
		assertArrayEquals(new byte[]{3, 0, 1, 9}, saved);
		assertArrayEquals(saved, NpcRunner.records[0]);
		assertEquals(1, game.scene.npcRunner.flags[0]);
		assertNull(NpcRunner.records[1]);
		assertEquals(0, game.scene.npcRunner.flags[1]);
	}
}
