/*
 * Runs the game on one thread: run loads every text, table, sprite and frame resource from /data,
 * then loops step, repaint and a sleep so that a frame takes about 60 ms. Key events from the
 * system thread only set bits. step moves the queued presses into keysPressed, lets at most one of
 * these react: the title, a help or info overlay, a dialog, a yes/no or number box, or the
 * MapScene. It then clears the presses, so each press is seen in one frame. paint draws the layer
 * that the state and the open boxes select, with the loading bar on top. Tables and sprite packs
 * are Vectors in fixed layouts, which tableValue, extract and drawSprite index directly.
 */
package forge.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and loop: loads texts, tables, sprites and maps from /data, shows the title,
 * runs the scene each frame, reads the phone's keys and draws the dialogs, choices, number input,
 * help and about overlays and the loading bar over the scene.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Defaults only; the constructor overwrites both with the canvas's full-screen size.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	/** '|'-separated lists; 0 title, 5 help, 6 story lines belong to the canvas. */
	public static String[] labels = new String[40];
	/**
	 * The story's lines: label 6, split at '|' by loadGame.
	 */
	public static String[] storyLines = new String[0];
	public static String[] wrapLines;
	/**
	 * Filled by loadGame from the menuCodes, chapterMaps and categorySlots records of
	 * /data/game.txt, each int[] stored at its record's index.
	 */
	public static int[][] menuCodes = new int[3][];
	public static int[][] chapterMaps = new int[0][];
	public static int[][] categorySlots = new int[0][];
	public static boolean mapReady;

	public Vector heroTable = new Vector();
	/**
	 * loadGame fills itemTable from /data/t1, monsterTable from t5, shopData, optionSource,
	 * arrowData, keyHintSprite and deathAnim from t10 to t14, and effectAnims from t15 to t17.
	 */
	public Vector itemTable = new Vector();
	public Vector skillTable = new Vector();
	public Vector monsterTable = new Vector();
	public Vector dataList = new Vector();
	public Vector configData = new Vector();
	public Vector mapRows = new Vector();
	public Vector menuData = new Vector();
	public Vector shopData = new Vector();
	public Vector optionSource = new Vector();
	public Vector cacheA = new Vector();
	public Vector cacheB = new Vector();
	public Vector cacheC = new Vector();
	public Vector cacheD = new Vector();
	public Vector cacheE = new Vector();
	public Vector uiData = new Vector();
	public Vector portraitData = new Vector();
	public Vector overlayFrames = new Vector();
	public Vector iconData = new Vector();
	public Vector arrowData = new Vector();
	public Vector keyHintSprite = new Vector();
	public Vector deathAnim = new Vector();
	/**
	 * Indexed by a damage effect's kind minus 27 (0 hit, 1 critical, 2 dodge), as drawEffect reads
	 * them.
	 */
	public Vector[] effectAnims = {new Vector(), new Vector(), new Vector()};
	public Vector[] extraData = new Vector[3];
	public int[] globalScript = new int[0];
	/** Sprite profiles: bits 4-9 kind, 16-23 face. */
	public int[] cellInfo = new int[0];
	/**
	 * Sprite profile to animation to frame ids; sized to cover every profile in cellInfo, so a
	 * profile without anim records has a null entry.
	 */
	public short[][][] animFrames = new short[0][][];
	/** The palette EnhanceScreen hands over. */
	public int[] colors;
	public int lineHeight;
	/**
	 * Raised once per pass of the loop in run.
	 */
	public int frameCounter;

	/** 0 while a choice or number input is pending, 1 yes, 2 no. */
	public int choiceState;
	public int inputValue;
	public int selection;
	/**
	 * Screen id set by openScreen while its loading bar is up; -1 when none is pending.
	 */
	public int pendingScreen = -1;
	public int pressState;
	public boolean loaded;
	public boolean dirty;
	public boolean portraitLeft = true;
	public boolean showHelp;
	public boolean showInfo;
	public boolean showInfoFrame;
	public String[] infoLines;
	/** Non-null while a dialog shows. */
	public Object dialogState;
	public Object dialogPortrait;

	static final int STATE_LOADING = 0;
	static final int STATE_PLAY = 1;
	static final int STATE_TITLE = 100;
	/**
	 * One of the STATE_ values; setState stores the byte's unsigned value.
	 */
	int state = STATE_LOADING;
	boolean running = true;
	MapScene scene;
	/**
	 * Loading bar percent; -1 hides it.
	 */
	private int progress = -1;
	private int titleIndex;
	/** Title entries: New game, and Continue when a save exists (read once per visit of the title). */
	private int titleCount;
	private String[] dialogLines;
	/**
	 * The flags given to showDialog; bit 16 ends the run when the dialog closes.
	 */
	private int dialogFlags;
	/**
	 * Frames since the dialog opened, counted for its timeout.
	 */
	private int dialogTicks;
	/**
	 * The yes/no or number box's wrapped question; non-null while that box is open.
	 */
	String[] choiceLines;
	private int choiceIndex;
	/**
	 * True when the open box takes a number instead of a yes/no answer.
	 */
	boolean inputOpen;
	/**
	 * First shown line of the info overlay.
	 */
	private int infoScroll;

	/** Frame id to {x, y, w, h}, colour and frame info; box id to packed edges. */
	private short[][] frameRects = new short[0][];
	private int[] frameColors = new int[0];
	private int[] frameInfos = new int[0];
	private int[] boxes = new int[0];
	/**
	 * Map count handed to MapScene, taken from the maps record of game.txt; 1 when that record is
	 * absent.
	 */
	private int mapCount = 1;

	/**
	 * One bit per key index of keyCodeOf; keysHeld follows press and release events.
	 */
	private int keysHeld;
	private int keysPressed;
	/** Presses that came in during a frame; the next frame sees them. */
	private int keysQueued;

	public GameCanvas() {
		// Full-screen mode is set before the size is read, so screenWidth and screenHeight hold
		// the full-screen size.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		lineHeight = Main.font.font.getHeight();
	}

	// ------------------------------------------------------------------ start and loop

	public void run() {
		// Loading runs on this thread before the first frame; meanwhile setProgress forces its own
		// repaints.
		loadGame();
		while (running) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			frameCounter++;
			long spent = System.currentTimeMillis() - start;
			try {
				// The frame aims at 60 ms: a step that took 45 ms sleeps 15, and one that took 70
				// ms still sleeps 10 so other threads get time. An interrupt ends the loop.
				Thread.sleep(Math.max(10, 60 - spent));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Texts, tables and sprites, then the scene, which shows the title when its resources are in. */
	final void loadGame() {
		setProgress(0);
		Vector lines = readLines("/data/labels.txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Each line is 'index=text': the index is parsed from before the first '=', and the
			// text after it is kept untrimmed.
			int eq = line.indexOf('=');
			labels[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
		}
		// Unlisted labels become empty strings, so splitLines and getLabel never see null.
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] == null) {
				labels[i] = "";
			}
		}
		storyLines = splitLines(labels[6]);
		// Records are 'key index: values', and an unknown key is ignored. The maps record has no
		// index, and its first value is the map count.
		Vector records = readRecords("/data/game.txt");
		for (int i = 0; i < records.size(); i++) {
			String[] r = (String[]) records.elementAt(i);
			int[] values = ints(r[2]);
			if (r[0].equals("menuCodes")) {
				menuCodes = (int[][]) put(menuCodes, Integer.parseInt(r[1]), values);
			} else if (r[0].equals("chapterMaps")) {
				chapterMaps = (int[][]) put(chapterMaps, Integer.parseInt(r[1]), values);
			} else if (r[0].equals("categorySlots")) {
				categorySlots = (int[][]) put(categorySlots, Integer.parseInt(r[1]), values);
			} else if (r[0].equals("maps")) {
				mapCount = values[0];
			}
		}
		setProgress(10);
		loadFrames();
		// Each global.txt record contributes only the first number of its values, in file order.
		Vector script = readRecords("/data/global.txt");
		globalScript = new int[script.size()];
		for (int i = 0; i < script.size(); i++) {
			globalScript[i] = ints(((String[]) script.elementAt(i))[2])[0];
		}
		loadData(1, itemTable, false);
		loadData(5, monsterTable, false);
		loadData(10, shopData, false);
		loadData(11, optionSource, false);
		loadData(12, arrowData, false);
		loadData(13, keyHintSprite, false);
		loadData(14, deathAnim, false);
		for (int i = 0; i < effectAnims.length; i++) {
			loadData(15 + i, effectAnims[i], false);
		}
		new MapScene(this, mapCount).loadResources();
	}

	/**
	 * Grows the array to index + 1 when needed, copying the old entries and leaving gaps null. The
	 * new array is an int[][], so it only takes int[][] arrays, which is what its callers pass.
	 */
	private static Object[] put(Object[] array, int index, Object value) {
		if (index >= array.length) {
			Object[] grown = new int[index + 1][];
			System.arraycopy(array, 0, grown, 0, array.length);
			array = grown;
		}
		array[index] = value;
		return array;
	}

	/** One frame: the title, an open overlay or dialog, or the scene. */
	final void step() {
		// Presses queued since the last frame become visible here and are cleared at the end, so
		// each press acts in one step.
		takeKeys();
		if (state == STATE_TITLE) {
			stepTitle();
		} else if (state == STATE_PLAY) {
			// Help and info cover the game, so while either is up neither dialogs nor the scene
			// advance. The info text scrolls with up/down, and any of the soft keys, clear, fire
			// or 5 closes both.
			if (showHelp || showInfo) {
				if (showInfo) {
					infoScroll = selectIndex(infoScroll, infoLines.length, -1, 12);
				}
				if (isKeyPressed(20) || isKeyPressed(17) || isKeyPressed(19) || isKeyPressed(12) || isKeyPressed(5)) {
					showHelp = false;
					showInfo = false;
					showInfoFrame = false;
				}
			} else if (dialogState != null) {
				stepDialog();
			} else if (choiceLines != null) {
				stepChoice();
			} else {
				// The scene runs only when no overlay, dialog or box is open, so each of those
				// pauses it.
				scene.update(-1);
				// A pending save waits until counterOp(0, 0, false) reads 6, then runs once and
				// clears the counter.
				if (scene.player.saveCounter > 0 && scene.counterOp(0, 0, false) == 6) {
					scene.player.saveCounter = 0;
					scene.save();
				}
			}
		}
		clearInput();
	}

	private void stepTitle() {
		// titleCount is 1 or 2, so up/down wrap between New game and Continue.
		titleIndex = selectIndex(titleIndex, titleCount, -1, 12);
		if (isKeyPressed(19) || isKeyPressed(12) || isKeyPressed(5)) {
			// Entry 0 starts a new run; Continue stays on the title if scene.load fails.
			if (titleIndex == 0) {
				scene.resetProgress();
				scene.counterOp(0, 0, true);
				scene.subPhase = 0;
				state = STATE_PLAY;
			} else if (scene.load()) {
				state = STATE_PLAY;
			}
		}
	}

	/** A line that needs no key closes by itself after two seconds. */
	private void stepDialog() {
		// At the 60 ms frame, the 34 ticks needed make about two seconds.
		dialogTicks++;
		boolean key = isKeyPressed(19) || isKeyPressed(20) || isKeyPressed(12) || isKeyPressed(5) || isKeyPressed(17);
		// Any close key works even while MapScene.waitingInput is set; the timeout applies only
		// when it is not set.
		if (key || !MapScene.waitingInput && dialogTicks > 33) {
			dialogState = null;
			if ((dialogFlags & 16) != 0) {
				reset();
			}
		}
	}

	private void stepChoice() {
		if (inputOpen) {
			// Digits append to the number, and % 1000 keeps its last three digits: 12 then 3 gives
			// 123, then 4 gives 1234 % 1000 = 234.
			for (int digit = 0; digit <= 9; digit++) {
				if (isKeyPressed(digit)) {
					inputValue = (inputValue * 10 + digit) % 1000;
				}
			}
			// Up adds one with no upper bound; down stops at 0.
			if (isKeyPressed(13)) {
				inputValue++;
			} else if (isKeyPressed(14) && inputValue > 0) {
				inputValue--;
			}
		} else {
			// Style 19 steps with left/right or 4/6, and with two entries it toggles between yes
			// and no.
			choiceIndex = selectIndex(choiceIndex, 2, -1, 19);
		}
		// Key 5 confirms only in yes/no mode; in number mode it is the digit 5. A number box
		// always answers 1, and its value is read from inputValue.
		if (isKeyPressed(19) || isKeyPressed(12) || (!inputOpen && isKeyPressed(5))) {
			choiceState = inputOpen || choiceIndex == 0 ? 1 : 2;
			choiceLines = null;
		} else if (isKeyPressed(20) || isKeyPressed(17)) {
			choiceState = 2;
			choiceLines = null;
		}
	}

	/** Ends the run: back to the title, where Continue loads the last save. */
	public static void reset() {
		// Static, so any code can end the run through Main.display.
		GameCanvas canvas = Main.display;
		canvas.dialogState = null;
		canvas.choiceLines = null;
		// Going to the title also resets titleIndex and checks the save again for Continue.
		canvas.setState((byte) STATE_TITLE);
	}

	public void refresh() {
		repaint();
	}

	/** -1 hides the bar; 100 ends a pending screen's loading. */
	public void setProgress(int percent) {
		// Example: openScreen sets pendingScreen 3 and the bar to 50; setProgress(100) then clears
		// pendingScreen and hides the bar. With no pending screen, 100 shows a full bar.
		if (percent == 100 && pendingScreen != -1) {
			pendingScreen = -1;
			percent = -1;
		}
		progress = percent;
		// serviceRepaints paints at once, which keeps the bar moving while loading blocks the loop
		// thread.
		repaint();
		serviceRepaints();
	}

	public void attachScene(MapScene scene) {
		this.scene = scene;
	}

	public void setState(byte state) {
		// The byte is masked to 0-255, so values above 127 stay positive.
		if ((state & 0xFF) == STATE_TITLE) {
			titleIndex = 0;
			titleCount = scene.hasSave() ? 2 : 1;
		}
		this.state = state & 0xFF;
	}

	/** Keeps the loading bar up until the scene reports the screen ready with setProgress(100). */
	public void openScreen(Object unused, int screen, Object unusedToo, boolean unusedFlag) {
		// Only the screen id is kept; the other arguments are not read.
		pendingScreen = screen;
		progress = 50;
	}

	// ------------------------------------------------------------------ keys

	/** Key index to key code: 0-9 digits, 10 *, 11 #, 12 fire, 13-16 up/down/left/right, 17 clear, 19/20 soft keys. */
	public static int keyCodeOf(int key) {
		// Indexes 0-9 map to KEY_NUM0 to KEY_NUM9, and the negative codes stand for fire, the
		// arrows, clear and the two soft keys. Index 18 and any other index give 0.
		if (key >= 0 && key <= 9) {
			return KEY_NUM0 + key;
		}
		switch (key) {
		case 10:
			return KEY_STAR;
		case 11:
			return KEY_POUND;
		case 12:
			return -5;
		case 13:
			return -1;
		case 14:
			return -2;
		case 15:
			return -3;
		case 16:
			return -4;
		case 17:
			return -8;
		case 19:
			return -6;
		case 20:
			return -7;
		default:
			return 0;
		}
	}

	/**
	 * Codes are matched against keyCodeOf first. A device with other codes falls back to its game
	 * actions for the arrows and fire, and -1 means the key is ignored.
	 */
	private int keyIndex(int code) {
		for (int key = 0; key <= 20; key++) {
			if (keyCodeOf(key) == code) {
				return key;
			}
		}
		switch (getGameAction(code)) {
		case UP:
			return 13;
		case DOWN:
			return 14;
		case LEFT:
			return 15;
		case RIGHT:
			return 16;
		case FIRE:
			return 12;
		default:
			return -1;
		}
	}

	/**
	 * Runs on the event thread. The press goes into keysQueued under the lock that takeKeys also
	 * holds, and it stays there even if the key is released before the next frame.
	 */
	protected synchronized void keyPressed(int code) {
		int key = keyIndex(code);
		if (key >= 0) {
			keysHeld |= 1 << key;
			keysQueued |= 1 << key;
		}
	}

	private synchronized void takeKeys() {
		// OR keeps presses that step has not cleared yet; then the queue empties.
		keysPressed |= keysQueued;
		keysQueued = 0;
	}

	/**
	 * Release clears only the held bit, so a press already queued is still seen once.
	 */
	protected void keyReleased(int code) {
		int key = keyIndex(code);
		if (key >= 0) {
			keysHeld &= ~(1 << key);
		}
	}

	/** Pressed since the input was last cleared. */
	public boolean isKeyPressed(int key) {
		return (keysPressed >> key & 1) != 0;
	}

	/** Held, or pressed since the input was last cleared. */
	public boolean isKeyDown(int key) {
		return ((keysHeld | keysPressed) >> key & 1) != 0;
	}

	public boolean isAnyKeyDown() {
		return (keysHeld | keysPressed) != 0;
	}

	public void clearInput() {
		keysPressed = 0;
	}

	/** Style 19 (the main menu's row of tabs) steps with left/right, any other style with up/down; wrapping. */
	public int selectIndex(int current, int count, int key, int style) {
		// Example: with count 3, up from 0 gives 2 and down from 2 gives 0. A count of 0 or less
		// leaves current unchanged, and key is not read.
		int prevKey = style == 19 ? 15 : 13;
		if (count <= 0) {
			return current;
		}
		if (isKeyPressed(prevKey) || isKeyPressed(prevKey == 15 ? 4 : 2)) {
			current = current <= 0 ? count - 1 : current - 1;
		} else if (isKeyPressed(prevKey + 1) || isKeyPressed(prevKey == 15 ? 6 : 8)) {
			current = current >= count - 1 ? 0 : current + 1;
		}
		return current;
	}

	/** Left/right step one cell, up/down one row of cols; the cursor stays inside count. */
	public int selectGridIndex(int current, int count, int key, int firstKey, int cols, int rows) {
		int next = current;
		// A move is kept only if it lands inside 0..count-1 and below cols * rows; left/right
		// cross row ends. Example: cols 4, rows 2, count 6: down from 1 gives 5, but down from 3
		// would give 7, so the cursor stays at 3.
		if (isKeyPressed(firstKey) || isKeyPressed(4)) {
			next = current - 1;
		} else if (isKeyPressed(firstKey + 1) || isKeyPressed(6)) {
			next = current + 1;
		} else if (isKeyPressed(13) || isKeyPressed(2)) {
			next = current - cols;
		} else if (isKeyPressed(14) || isKeyPressed(8)) {
			next = current + cols;
		}
		return next >= 0 && next < count && next < cols * rows ? next : current;
	}

	/** Moves EnhanceScreen.popupIndex; -1 on back, the index on ok, -2 while still choosing. */
	public int pollChoice(String[] lines, int key) {
		EnhanceScreen menu = scene.menu;
		menu.popupIndex = selectIndex(menu.popupIndex, lines.length, key, 12);
		// Back is checked before ok, so a frame with both pressed answers -1.
		if (isKeyPressed(20) || isKeyPressed(17)) {
			return -1;
		}
		if (isKeyPressed(19) || isKeyPressed(12) || isKeyPressed(5)) {
			return menu.popupIndex;
		}
		return -2;
	}

	// ------------------------------------------------------------------ dialogs

	/** flags 16 marks the game-over dialog: closing it ends the run. Only kind 4, a script line, keeps its speaker. */
	public void showDialog(String text, Object portrait, int kind, int flags) {
		// A '|' in text starts a new line, and lines break 16 pixels short of the screen width.
		dialogLines = wrapText(text, '|', screenWidth - 16);
		dialogPortrait = portrait;
		dialogFlags = flags;
		dialogTicks = 0;
		dialogState = dialogLines;
		if (kind != 4) {
			MapScene.speakerName = null;
		}
	}

	/** A yes/no box; choiceState turns 1 for yes and 2 for no. */
	public void showChoice(String text, int kind) {
		// kind is not read. choiceIndex 0 selects the first answer, so ok on an untouched box
		// answers yes.
		choiceLines = wrapText(text, '|', screenWidth - 16);
		choiceIndex = 0;
		inputOpen = false;
		choiceState = 0;
	}

	/** A number box: digits type, up/down count; ok gives choiceState 1 with inputValue. */
	public void showInput(String text, int kind) {
		// showChoice resets the box first. inputValue keeps its earlier value, so it is the number
		// the box starts from.
		showChoice(text, kind);
		inputOpen = true;
	}

	/** Hero.describe of the item, wrapped to width, becomes the menu's hover text. */
	public void showItem(int itemId, int level, int width) {
		// An id of 0 or less clears the hover text.
		EnhanceScreen.hoverText = itemId > 0 ? wrapText(scene.player.describe(itemId, level, true), '\n', width) : null;
	}

	// ------------------------------------------------------------------ text

	public static String getLabel(String list, int index) {
		String[] parts = splitLines(list);
		// An index outside the list gives an empty string.
		return index >= 0 && index < parts.length ? parts[index] : "";
	}

	public static String[] splitLines(String s) {
		return split(s, '|');
	}

	private static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int from = 0;
		int at;
		// Each separator ends a piece, so 'a||b' gives a, an empty piece and b. An empty string
		// gives one empty piece, and a trailing separator gives an empty last piece.
		while ((at = s.indexOf(sep, from)) >= 0) {
			parts.addElement(s.substring(from, at));
			from = at + 1;
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Splits at sep, then breaks each piece so that no line is wider than width. */
	public String[] wrapText(String s, char sep, int width) {
		String[] pieces = split(s, sep);
		Vector lines = new Vector();
		for (int i = 0; i < pieces.length; i++) {
			String piece = pieces[i];
			// cut is the longest prefix, down to one character, that fits; the last space at or
			// before it then moves the break back to a word's end. The rest is trimmed and wrapped
			// again. Because cut is at least 1 the loop always progresses, and a single character
			// too wide for the line gets a line of its own.
			while (piece.length() > 1 && Main.font.stringWidth(piece, true) > width) {
				int cut = piece.length() - 1;
				while (cut > 1 && Main.font.stringWidth(piece.substring(0, cut), true) > width) {
					cut--;
				}
				int space = piece.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				lines.addElement(piece.substring(0, cut));
				piece = piece.substring(cut).trim();
			}
			lines.addElement(piece);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Replaces {0}, {1}, ... with args. */
	public static String format(String pattern, String[] args) {
		// Only the first occurrence of each {i} is replaced.
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at = pattern.indexOf(key);
			if (at >= 0) {
				pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
			}
		}
		return pattern;
	}

	/** The widest line; widths receives each line's width. */
	public int measureText(String[] lines, int[] widths, boolean unused) {
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			// widths must have at least as many entries as lines.
			widths[i] = Main.font.stringWidth(lines[i], true);
			widest = Math.max(widest, widths[i]);
		}
		return widest;
	}

	// ------------------------------------------------------------------ data

	private static Vector readLines(String path) {
		Vector lines = new Vector();
		InputStream in = GameCanvas.class.getResourceAsStream(path);
		// A missing resource reads as no lines, which every caller treats like an empty file.
		if (in == null) {
			return lines;
		}
		try {
			StringBuffer text = new StringBuffer();
			// The whole file is decoded as UTF-8 before splitting; trimming each line also drops
			// the carriage return of CRLF line ends.
			java.io.Reader reader = new java.io.InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				text.append((char) c);
			}
			reader.close();
			String[] all = split(text.toString(), '\n');
			for (int i = 0; i < all.length; i++) {
				String line = all[i].trim();
				// Blank lines and lines starting with '#' are dropped.
				if (line.length() > 0 && line.charAt(0) != '#') {
					lines.addElement(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	/** Lines "key index: values" as {key, index, values}, trailing " #" comments cut. */
	private static Vector readRecords(String path) {
		Vector lines = readLines(path);
		Vector records = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int colon = line.indexOf(':');
			// Lines without ':' are skipped. The first ':' ends the head, so the values may hold
			// more colons; they are kept as raw text, and ints cuts the ' #' comment.
			if (colon < 0) {
				continue;
			}
			String head = line.substring(0, colon).trim();
			String rest = line.substring(colon + 1);
			int space = head.indexOf(' ');
			// A head without a space gets an empty index, which loadMapData uses to tell a profile
			// list from a grid row.
			records.addElement(new String[]{space < 0 ? head : head.substring(0, space), space < 0 ? "" : head.substring(space + 1).trim(), rest});
		}
		return records;
	}

	private static String uncomment(String s) {
		// Only ' #' with a space before it counts, so a '#' inside a word stays.
		int hash = s.indexOf(" #");
		return (hash < 0 ? s : s.substring(0, hash)).trim();
	}

	private static int[] ints(String s) {
		String[] parts = split(uncomment(s), ' ');
		Vector values = new Vector();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				// Values are parsed as long so that hex up to 0xFFFFFFFF fits; the int cast keeps
				// the low 32 bits, so 0xFF000000 becomes a negative int, the form ARGB colours
				// take. Empty parts from doubled spaces are skipped.
				values.addElement(parts[i].startsWith("0x") ? new Long(Long.parseLong(parts[i].substring(2), 16)) : new Long(Long.parseLong(parts[i])));
			}
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (int) ((Long) values.elementAt(i)).longValue();
		}
		return result;
	}

	private static short[] shorts(int[] values) {
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 16 bits.
			result[i] = (short) values[i];
		}
		return result;
	}

	/**
	 * Reads /data/t<id>.txt (or d<id>.txt with flag) into v. A table is [column names, int[] column
	 * kinds (1 = text)] then an int[] and a String[] per row; a pack is [layout tables, short[] part
	 * counts] then an int[] of x, y, w, h, colour per part for each frame.
	 */
	public void loadData(int id, Vector v, boolean flag) {
		// The target is emptied first, so a missing file leaves it empty.
		v.removeAllElements();
		Vector lines = readLines("/data/" + (flag ? "d" : "t") + id + ".txt");
		if (lines.size() == 0) {
			return;
		}
		if (lines.elementAt(0).equals("table")) {
			String[] names = split((String) lines.elementAt(1), ',');
			int[] kinds = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				// A column name ending in '$' marks a text column.
				kinds[i] = names[i].trim().endsWith("$") ? 1 : 0;
			}
			v.addElement(names);
			v.addElement(kinds);
			// Each row adds its values and then its texts, so row r sits at 2 + 2r and 3 + 2r,
			// which is where tableValue reads it. A missing cell becomes empty text and 0.
			for (int row = 2; row < lines.size(); row++) {
				String[] cells = split((String) lines.elementAt(row), ',');
				int[] values = new int[names.length];
				String[] texts = new String[names.length];
				for (int col = 0; col < names.length; col++) {
					texts[col] = col < cells.length ? cells[col].trim() : "";
					values[col] = leadingInt(texts[col]);
				}
				v.addElement(values);
				v.addElement(texts);
			}
			return;
		}
		Vector layouts = new Vector();
		Vector frames = new Vector();
		// A file without the table header is read again as records: 'layout n' records become
		// short[] layouts at n, and records with any other key become frames of five ints per part
		// at n.
		Vector records = readRecords("/data/" + (flag ? "d" : "t") + id + ".txt");
		for (int i = 0; i < records.size(); i++) {
			String[] r = (String[]) records.elementAt(i);
			int index = Integer.parseInt(r[1]);
			Vector target = r[0].equals("layout") ? layouts : frames;
			if (target.size() <= index) {
				target.setSize(index + 1);
			}
			target.setElementAt(r[0].equals("layout") ? (Object) shorts(ints(r[2])) : ints(r[2]), index);
		}
		short[] partCounts = new short[frames.size()];
		v.addElement(layouts);
		v.addElement(partCounts);
		for (int f = 0; f < frames.size(); f++) {
			// A frame index with no record becomes an empty frame; values left over past a
			// multiple of five do not count as a part.
			int[] parts = frames.elementAt(f) == null ? new int[0] : (int[]) frames.elementAt(f);
			partCounts[f] = (short) (parts.length / 5);
			// Frame f lands at 2 + f, which is where drawSprite and getSpriteBounds read it.
			v.addElement(parts);
		}
	}

	private static int leadingInt(String s) {
		// Reads an optional '-' and the digits after it: '-12abc' gives -12 and '12.5' gives 12,
		// while 'abc', '-' and '-x' give 0.
		int end = s.startsWith("-") ? 1 : 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end > 0 && !s.equals("-") && Character.isDigit(s.charAt(end - 1)) ? Integer.parseInt(s.substring(0, end)) : 0;
	}

	public void releaseData(Vector v) {
		if (v != null) {
			v.removeAllElements();
		}
	}

	public static int tableValue(Vector table, int row, int col, int unused, String[] text, boolean unusedFlag) {
		// The row needs both its values and its text entry. An out-of-range row or column gives 0
		// and leaves text untouched.
		if (row < 0 || 3 + 2 * row >= table.size()) {
			return 0;
		}
		int[] values = (int[]) table.elementAt(2 + 2 * row);
		if (col < 0 || col >= values.length) {
			return 0;
		}
		if (text != null) {
			text[0] = ((String[]) table.elementAt(3 + 2 * row))[col];
		}
		return values[col];
	}

	public static boolean isStringColumn(Vector table, int col) {
		return ((int[]) table.elementAt(1))[col] == 1;
	}

	/** Layout table n of a pack; an empty table when the pack has none. */
	public void extract(Vector v, int n, short[][] out) {
		Vector layouts = v.size() > 0 ? (Vector) v.elementAt(0) : new Vector();
		// A missing or null layout gives an empty array, never null.
		out[0] = n < layouts.size() && layouts.elementAt(n) != null ? (short[]) layouts.elementAt(n) : new short[0];
	}

	/** Layout table n moved by dx, dy. */
	public void extractAt(Vector v, int n, short[][] out, int dx, int dy) {
		extract(v, n, out);
		short[] moved = new short[out[0].length];
		for (int i = 0; i < moved.length; i++) {
			// Even entries are x and odd entries are y, so {10, 20, 30, 40} with dx 5 and dy -2
			// becomes {15, 18, 35, 38}. A new array is made, so the pack's own table is unchanged.
			moved[i] = (short) (out[0][i] + ((i & 1) == 0 ? dx : dy));
		}
		out[0] = moved;
	}

	/** Unit frames, boxes, sprite profiles and animations from /data/frames.txt. */
	private void loadFrames() {
		Vector records = readRecords("/data/frames.txt");
		Vector anims = new Vector();
		for (int i = 0; i < records.size(); i++) {
			String[] r = (String[]) records.elementAt(i);
			int[] values = ints(r[2]);
			// The index part may hold two numbers: an anim record reads 'anim sprite anim: frame
			// ids'.
			String[] index = split(r[1], ' ');
			int id = Integer.parseInt(index[0]);
			if (r[0].equals("frame")) {
				if (id >= frameRects.length) {
					short[][] rects = new short[id + 1][];
					System.arraycopy(frameRects, 0, rects, 0, frameRects.length);
					frameRects = rects;
					// New frame ids get colour 0 and info -1, so an id lying between records reads
					// as unknown in frameInfo.
					frameColors = grow(frameColors, id + 1, 0);
					frameInfos = grow(frameInfos, id + 1, -1);
				}
				frameRects[id] = new short[]{(short) values[0], (short) values[1], (short) values[2], (short) values[3]};
				frameColors[id] = values[4];
				// Values 5, 6 and 7 are packed into the bit fields that frameInfo describes.
				frameInfos[id] = values[5] << 26 | values[6] << 13 | values[7];
			} else if (r[0].equals("box")) {
				boxes = grow(boxes, id + 1, 0);
				// Each edge is shifted by 128 into a byte: edges -8, -16, 8, 0 become 120, 112,
				// 136, 128, packed as 0x78708880.
				boxes[id] = (values[0] + 128) << 24 | (values[1] + 128 & 255) << 16 | (values[2] + 128 & 255) << 8 | (values[3] + 128 & 255);
			} else if (r[0].equals("sprite")) {
				cellInfo = grow(cellInfo, id + 1, 0);
				cellInfo[id] = values[0] << 4 | values[1] << 16;
			} else if (r[0].equals("anim")) {
				if (anims.size() <= id) {
					anims.setSize(id + 1);
				}
				Vector sprite = anims.elementAt(id) == null ? new Vector() : (Vector) anims.elementAt(id);
				int anim = Integer.parseInt(index[1]);
				if (sprite.size() <= anim) {
					sprite.setSize(anim + 1);
				}
				sprite.setElementAt(shorts(values), anim);
				anims.setElementAt(sprite, id);
			}
		}
		// Sized to the larger of the anim and profile counts, so every profile id indexes
		// animFrames.
		animFrames = new short[Math.max(anims.size(), cellInfo.length)][][];
		for (int i = 0; i < anims.size(); i++) {
			Vector sprite = (Vector) anims.elementAt(i);
			if (sprite != null) {
				animFrames[i] = new short[sprite.size()][];
				for (int a = 0; a < sprite.size(); a++) {
					// A missing anim becomes {0}, a one-frame animation of frame 0.
					animFrames[i][a] = sprite.elementAt(a) == null ? new short[]{0} : (short[]) sprite.elementAt(a);
				}
			}
		}
	}

	private static int[] grow(int[] array, int length, int fill) {
		if (array.length >= length) {
			return array;
		}
		int[] grown = new int[length];
		System.arraycopy(array, 0, grown, 0, array.length);
		// New slots take fill; a long enough array comes back unchanged.
		for (int i = array.length; i < length; i++) {
			grown[i] = fill;
		}
		return grown;
	}

	/** Bits 26-29 layer, 13-21 hit box, 0-12 collision box; -1 for an unknown frame. */
	public int frameInfo(int frameId) {
		return frameId >= 0 && frameId < frameInfos.length ? frameInfos[frameId] : -1;
	}

	/** Four edges, each stored plus 128; 0 for no box. */
	public int boxData(int boxId) {
		// Id 0 is never read from the table, so it always means no box.
		return boxId > 0 && boxId < boxes.length ? boxes[boxId] : 0;
	}

	/** How many frame ids of anim[from..to] the frame table knows. */
	public int prepareFrame(short[] anim, int from, int to) {
		int known = 0;
		for (int i = from; i <= to && i < anim.length; i++) {
			if (frameInfo(anim[i]) != -1) {
				known++;
			}
		}
		return known;
	}

	public int frameLength(short[] anim, int from) {
		return anim.length - from;
	}

	/**
	 * Reads /data/map<id>.txt into the scene: tile data, masks, object and unit profiles, tile
	 * flags, the cell grid and each entity's texts and script words.
	 */
	public boolean loadMapData(int mapId, MapScene scene) {
		Vector records = readRecords("/data/map" + mapId + ".txt");
		if (records.size() == 0) {
			return false;
		}
		Vector rows = new Vector();
		Vector names = new Vector();
		Vector words = new Vector();
		for (int i = 0; i < records.size(); i++) {
			String[] r = (String[]) records.elementAt(i);
			// Known keys fill the scene directly. Every other key, such as tiles, marks or an
			// indexed objects or units record, is a grid row kept for the second pass.
			if (r[0].equals("tiledata")) {
				int[] values = ints(r[2]);
				scene.tileData = new byte[values.length];
				for (int b = 0; b < values.length; b++) {
					scene.tileData[b] = (byte) values[b];
				}
			} else if (r[0].equals("masks")) {
				scene.tileMasks = ints(r[2]);
			} else if (r[0].equals("objects") && r[1].length() == 0) {
				scene.layerTiles[0] = shorts(ints(r[2]));
			} else if (r[0].equals("units") && r[1].length() == 0) {
				scene.layerTiles[1] = shorts(ints(r[2]));
			} else if (r[0].equals("tileflags")) {
				MapScene.tileFlags = shorts(ints(r[2]));
			} else if (r[0].equals("name")) {
				scene.mapName = r[2].trim();
			} else if (r[0].equals("text") || r[0].equals("word")) {
				Vector list = r[0].equals("text") ? names : words;
				int entity = Integer.parseInt(r[1]);
				if (list.size() <= entity) {
					list.setSize(entity + 1);
				}
				if (list.elementAt(entity) == null) {
					list.setElementAt(new Vector(), entity);
				}
				((Vector) list.elementAt(entity)).addElement(r[0].equals("text") ? (Object) r[2].trim() : new Integer(ints(r[2])[0]));
			} else {
				rows.addElement(r);
			}
		}
		int layer = 0;
		int height = 0;
		int width = 0;
		String[] layerKeys = {"tiles", "objects", "units", "marks"};
		// The grid is sized to the largest row index plus one and to the longest row string.
		for (int i = 0; i < rows.size(); i++) {
			String[] r = (String[]) rows.elementAt(i);
			height = Math.max(height, Integer.parseInt(r[1]) + 1);
			width = Math.max(width, r[2].trim().length());
		}
		scene.cellData = new int[height][width];
		for (int i = 0; i < rows.size(); i++) {
			String[] r = (String[]) rows.elementAt(i);
			// layer becomes the key's position in layerKeys, or 4 for any other key, whose rows
			// are then skipped.
			for (layer = 0; layer < 4 && !layerKeys[layer].equals(r[0]); layer++) {}
			String cells = r[2].trim();
			int row = Integer.parseInt(r[1]);
			for (int col = 0; col < cells.length(); col++) {
				// Each character is a base-36 digit, shifted by the layer's bit position
				// tileData[layer + 1] and ORed in, so the four layers share one int. Example: 'a'
				// is 10, and with a shift of 4 the cell gains 160. '0' or a non-digit (-1) adds
				// nothing.
				int value = Character.digit(cells.charAt(col), 36);
				if (value > 0 && layer < 4) {
					scene.cellData[row][col] |= value << scene.tileData[layer + 1];
				}
			}
		}
		// Entities without texts or words get empty arrays, never null.
		int entities = Math.max(names.size(), words.size());
		scene.entityTexts = new String[entities][];
		scene.entityScripts = new int[entities][];
		for (int e = 0; e < entities; e++) {
			Vector text = e < names.size() && names.elementAt(e) != null ? (Vector) names.elementAt(e) : new Vector();
			scene.entityTexts[e] = new String[text.size()];
			text.copyInto(scene.entityTexts[e]);
			Vector script = e < words.size() && words.elementAt(e) != null ? (Vector) words.elementAt(e) : new Vector();
			scene.entityScripts[e] = new int[script.size()];
			for (int w = 0; w < script.size(); w++) {
				scene.entityScripts[e][w] = ((Integer) script.elementAt(w)).intValue();
			}
		}
		// viewState 10 and 11 hold the map size in cells, and 8 and 9 hold it in pixels, with
		// tileData[10] and [11] as one cell's width and height.
		scene.viewState[10] = (short) width;
		scene.viewState[11] = (short) height;
		scene.viewState[8] = (short) (width * scene.tileData[10]);
		scene.viewState[9] = (short) (height * scene.tileData[11]);
		return true;
	}

	/** The number of entities of a map, without loading it. */
	public int countMapEvents(int mapId, MapScene scene) {
		// Reads and parses the whole file but keeps only the highest text or word index.
		Vector records = readRecords("/data/map" + mapId + ".txt");
		int count = 0;
		for (int i = 0; i < records.size(); i++) {
			String[] r = (String[]) records.elementAt(i);
			if (r[0].equals("text") || r[0].equals("word")) {
				count = Math.max(count, Integer.parseInt(r[1]) + 1);
			}
		}
		return count;
	}

	/** Types: 1 int[], 2 short[], 3 byte[]; a null array is written as length -1. */
	public static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
		if (array == null) {
			// A null array is stored as length -1, with no elements after it.
			out.writeInt(-1);
			return;
		}
		int length = type == 1 ? ((int[]) array).length : type == 2 ? ((short[]) array).length : ((byte[]) array).length;
		out.writeInt(length);
		for (int i = 0; i < length; i++) {
			if (type == 1) {
				out.writeInt(((int[]) array)[i]);
			} else if (type == 2) {
				out.writeShort(((short[]) array)[i]);
			} else {
				out.writeByte(((byte[]) array)[i]);
			}
		}
	}

	public static Object readArray(DataInputStream in, int unused, int type) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		// type must match the writer's, as the stream holds no type; a length of -1 gives null.
		Object array = type == 1 ? (Object) new int[length] : type == 2 ? (Object) new short[length] : new byte[length];
		for (int i = 0; i < length; i++) {
			if (type == 1) {
				((int[]) array)[i] = in.readInt();
			} else if (type == 2) {
				((short[]) array)[i] = in.readShort();
			} else {
				((byte[]) array)[i] = in.readByte();
			}
		}
		return array;
	}

	/** A size x size copy of the image, nearest pixel, the transparent colour left see-through. */
	public static Image scaleImage(Image image, int size, int transparent) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] source = new int[width * height];
		image.getRGB(source, 0, width, 0, 0, width, height);
		int[] scaled = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Nearest pixel: row y * height / size and column x * width / size. Example: for a
				// 32 x 32 image scaled to 16, target (5, 3) reads source column 10, row 6.
				int pixel = source[y * height / size * width + x * width / size];
				// The pixel is compared with the full ARGB value that getRGB gives; a match
				// becomes fully transparent, and every other pixel is made opaque.
				scaled[y * size + x] = pixel == transparent ? 0 : pixel | 0xFF000000;
			}
		}
		return Image.createRGBImage(scaled, size, size, true);
	}

	// ------------------------------------------------------------------ drawing

	public static boolean intersects(short[] a, short[] b) {
		// Rectangles are left, top, right, bottom with their edges included, so boxes that only
		// touch count as intersecting.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** Frames of a pack. */
	public static int frameCount(Vector pack) {
		return pack.size() > 1 ? ((short[]) pack.elementAt(1)).length : 0;
	}

	/** Parts of one frame of a pack. */
	public int getPartCount(Vector pack, int frame) {
		return frame >= 0 && frame < frameCount(pack) ? ((short[]) pack.elementAt(1))[frame] : 0;
	}

	/** Draws one part of a pack frame, or all parts with part -1: plain rectangles, the placeholder art. */
	public void drawSprite(Graphics g, Vector pack, int x, int y, int frame, int part) {
		int count = getPartCount(pack, frame);
		// Each part is x, y, w, h and colour, placed relative to x, y.
		int[] parts = count > 0 ? (int[]) pack.elementAt(2 + frame) : null;
		for (int p = 0; p < count; p++) {
			if (part == -1 || part == p) {
				g.setColor(parts[p * 5 + 4]);
				g.fillRect(x + parts[p * 5], y + parts[p * 5 + 1], parts[p * 5 + 2], parts[p * 5 + 3]);
			}
		}
	}

	/** Like drawSprite, inside clip (left, top, right, bottom). */
	public void drawFrameClipped(Graphics g, Vector pack, int x, int y, int frame, int part, short[] clip) {
		// clip is converted from edges to a width and height, and the full screen is restored
		// afterwards.
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		drawSprite(g, pack, x, y, frame, part);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Left, top, right, bottom of a frame (part -1: all its parts) drawn at x, y. */
	public void getSpriteBounds(int x, int y, Vector pack, int frame, short[] out, int part) {
		int count = getPartCount(pack, frame);
		int[] parts = count > 0 ? (int[]) pack.elementAt(2 + frame) : null;
		boolean first = true;
		// With no matching part, all four edges stay 0.
		out[0] = out[1] = out[2] = out[3] = 0;
		for (int p = 0; p < count; p++) {
			if (part == -1 || part == p) {
				int left = x + parts[p * 5];
				int top = y + parts[p * 5 + 1];
				out[0] = (short) (first ? left : Math.min(out[0], left));
				out[1] = (short) (first ? top : Math.min(out[1], top));
				out[2] = (short) (first ? left + parts[p * 5 + 2] : Math.max(out[2], left + parts[p * 5 + 2]));
				out[3] = (short) (first ? top + parts[p * 5 + 3] : Math.max(out[3], top + parts[p * 5 + 3]));
				first = false;
			}
		}
	}

	public short getFrameWidth(Vector pack, int frame, int part) {
		short[] bounds = new short[4];
		getSpriteBounds(0, 0, pack, frame, bounds, part);
		return (short) (bounds[2] - bounds[0]);
	}

	public short getFrameHeight(Vector pack, int frame, int part) {
		short[] bounds = new short[4];
		getSpriteBounds(0, 0, pack, frame, bounds, part);
		return (short) (bounds[3] - bounds[1]);
	}

	/** Left, top, right, bottom of a unit frame at x, y. */
	public void frameBounds(int x, int y, int frameId, short[] out, int part) {
		// An unknown frame id gives an empty rectangle at x, y; part is not read.
		short[] rect = frameId >= 0 && frameId < frameRects.length && frameRects[frameId] != null ? frameRects[frameId] : new short[4];
		out[0] = (short) (x + rect[0]);
		out[1] = (short) (y + rect[1]);
		out[2] = (short) (out[0] + rect[2]);
		out[3] = (short) (out[1] + rect[3]);
	}

	/** Draws frame anim[index] (looping past the end) as its placeholder rectangle, mirrored with flip. */
	public void drawSprite(Graphics g, short[] anim, int x, int y, int index, int part, short[] clip, boolean unused, boolean flip, boolean isPlayer) {
		if (anim == null || anim.length == 0 || index < 0) {
			return;
		}
		// The index wraps, so index 7 in a 5-frame anim draws frame 2.
		index %= anim.length;
		short[] bounds = new short[4];
		// With flip the bounds are taken at -x and drawn from -right, which mirrors the rectangle
		// about x. Example: offset -4 and width 10 at x 100 cover 96-106, or 94-104 when flipped.
		frameBounds(flip ? -x : x, y, anim[index], bounds, part);
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		int frameId = anim[index];
		// Ids past the colour table draw white; ids between records draw colour 0.
		g.setColor(frameId >= 0 && frameId < frameColors.length ? frameColors[frameId] : 0xFFFFFF);
		g.fillRect(flip ? -bounds[2] : bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
		// The player also gets a white outline.
		if (isPlayer) {
			g.setColor(0xFFFFFF);
			g.drawRect(flip ? -bounds[2] : bounds[0], bounds[1], bounds[2] - bounds[0] - 1, bounds[3] - bounds[1] - 1);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** A floating damage effect {frames, age, 27 hit / 28 critical / 29 dodge, value} rising over x, y. */
	public void drawEffect(Graphics g, int x, int y, short[] effect) {
		// The kind minus 27 picks the effect pack. The effect rises 2 pixels per age step and
		// holds the pack's last frame once age passes it; an empty pack draws nothing.
		Vector pack = effectAnims[effect[2] - 27];
		int rise = y - effect[1] * 2;
		drawSprite(g, pack, x, rise, Math.min(effect[1], frameCount(pack) - 1), -1);
		// A dodge shows no number, and a critical's number is yellow.
		if (effect[2] != 29) {
			Main.font.drawText(g, x, rise - lineHeight, String.valueOf(effect[3]), Graphics.HCENTER | Graphics.TOP, 1, effect[2] == 28 ? 0xFFFF00 : 0xFFFFFF, 0);
		}
	}

	/** A value at x (anchor 4 left, 1 centre, 8 right) centred on y; returns its width. */
	public int drawNumber(Graphics g, int x, int y, int value, int anchor, int color) {
		String text = String.valueOf(value);
		// color indexes colors; an index past its end passes -1 instead.
		Main.font.drawString(g, text, x, y - lineHeight / 2, anchor | Graphics.TOP, color < colors.length ? colors[color] : -1);
		return Main.font.stringWidth(text, true);
	}

	/** The combo counter: hits a while after the last one. */
	public void drawScore(Graphics g, int x, int y, int hits, int age) {
		// The counter shows only from the second hit on, and only while age is below 10.
		if (hits > 1 && age < 10) {
			Main.font.drawText(g, x - 30, y + 30, hits + " HIT", Graphics.RIGHT | Graphics.TOP, 1, 0xFFFF00, 0);
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(0x202040);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Lines from scroll[0] (all lines without scroll) clipped to the box. */
	public void drawScrollText(Graphics g, int x, int y, int w, int h, String[] lines, int[] scroll, boolean unused, int style, boolean unusedToo) {
		g.setClip(x, y, w, h);
		int first = scroll != null && scroll[0] > 0 ? scroll[0] : 0;
		// Drawing stops at the first line whose top is at or below the box's bottom.
		for (int i = first; i < lines.length && (i - first) * lineHeight < h; i++) {
			Main.font.drawString(g, lines[i], x + 2, y + (i - first) * lineHeight, 0, style == 1 ? colors[0] : -1);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** The question lines, then the ok and back answers at the box's bottom corners. */
	public void drawChoices(Graphics g, int x, int y, int w, int h, String[] lines, String[] answers) {
		drawScrollText(g, x, y, w, h, lines, null, false, 0, false);
		// answers[0] goes at the left and answers[1], right-aligned, at the right edge.
		Main.font.drawString(g, answers[0], x, y + h - lineHeight, 0, -1);
		Main.font.drawString(g, answers[1], x + w, y + h - lineHeight, Graphics.RIGHT | Graphics.TOP, -1);
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (state == STATE_TITLE) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Label 0 is split at '|': the title first, then one entry per title item.
			String[] title = splitLines(labels[0]);
			Main.font.drawString(g, title[0], screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.TOP, -1);
			for (int i = 0; i < titleCount; i++) {
				Main.font.drawString(g, title[i + 1], screenWidth / 2, screenHeight / 2 + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, i == titleIndex ? 0xFF0000 : -1);
			}
		} else if (state == STATE_PLAY) {
			scene.paint(g);
			// Phase 7 draws the full menu over the scene, and phase 8 draws its list.
			int phase = scene.counterOp(0, 0, false);
			if (phase == 7) {
				scene.menu.paint(g);
			} else if (phase == 8) {
				scene.menu.paintList(g);
			}
			// The clip is reset so the boxes below are drawn over the whole screen, whatever clip
			// the scene or menu left.
			g.setClip(0, 0, screenWidth, screenHeight);
			// A dialog hides an open choice box until the dialog closes.
			if (dialogState != null) {
				paintBox(g, MapScene.speakerName, dialogLines);
			} else if (choiceLines != null) {
				paintBox(g, null, choiceLines);
				// Yes/no shows both answers from label 4, with '> ' before the selected one; a
				// number box shows only its value.
				String answer = inputOpen ? String.valueOf(inputValue) : (choiceIndex == 0 ? "> " : "  ") + getLabel(labels[4], 0) + (choiceIndex == 1 ? "   > " : "     ") + getLabel(labels[4], 1);
				Main.font.drawString(g, answer, screenWidth / 2, screenHeight - lineHeight - 6, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
			}
			if (showHelp || showInfo) {
				// Help shows label 5 wrapped to the screen; info shows infoLines starting from
				// infoScroll.
				String[] lines = showHelp ? wrapText(labels[5], '|', screenWidth - 10) : infoLines;
				drawPanel(g, 0, 0, screenWidth, screenHeight, colors[0]);
				drawScrollText(g, 5, 5, screenWidth - 10, screenHeight - 10, lines, showHelp ? null : new int[]{infoScroll}, false, 0, false);
			}
		}
		// The bar is drawn last, in any state, over everything. Example: a width of 176 gives a
		// 132-pixel track, which progress 50 fills to 66.
		if (progress >= 0) {
			drawPanel(g, 20, screenHeight / 2 - 5, screenWidth - 40, 10, 0xFFFFFF);
			g.fillRect(22, screenHeight / 2 - 3, (screenWidth - 44) * Math.min(progress, 100) / 100, 6);
		}
	}

	/** A dialog box at the bottom; the speaker's name sits on the side MapScene chose. */
	private void paintBox(Graphics g, String speaker, String[] lines) {
		// At most three lines fit; the speaker and, for a choice, the answer row add a line each.
		// Example: lineHeight 14 with two lines and a speaker gives 3 * 14 + 8 = 50 pixels.
		int height = (Math.min(lines.length, 3) + (speaker != null ? 1 : 0)) * lineHeight + 8 + (choiceLines != null ? lineHeight : 0);
		drawPanel(g, 2, screenHeight - height - 2, screenWidth - 4, height, 0xFFFFFF);
		int y = screenHeight - height + 2;
		if (speaker != null) {
			// The speaker's name is left-aligned at 8 when portraitLeft is set, otherwise
			// right-aligned 8 pixels from the right edge.
			Main.font.drawString(g, speaker, portraitLeft ? 8 : screenWidth - 8, y, portraitLeft ? 0 : Graphics.RIGHT | Graphics.TOP, 0xFFFF00);
			y += lineHeight;
		}
		for (int i = 0; i < lines.length && i < 3; i++) {
			Main.font.drawString(g, lines[i], 8, y + i * lineHeight, 0, -1);
		}
	}
}
