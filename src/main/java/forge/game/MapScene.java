/*
 * Runs one tile map of the game. loadMap pulls the map tables in through GameCanvas and spawns
 * units from packed cell fields. update advances a phase machine whose phase sits in byte slot 0
 * of counters, and paint draws the object layers with depth-sorted sprites between them. Scripted
 * behaviour comes from arrays of packed int words, one per entity; runEvent runs them for a
 * MapEvent and parks any command that needs several frames in the event's phase, which phase 14 of
 * update plays out from the top of pendingEvents. Movement and camera helpers convert between
 * cells and pixels using tileData, and save and load write the per-map states, counters and flags
 * to a RecordStore in one fixed order.
 */
package forge.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import zjq.combat.EffectSprite;
import app.combat.Hero;
import app.combat.MapNpc;
import app.combat.MapSlot;
import app.combat.Unit;
import zjq.ui.MapListener;
import zjq.util.Clock;
import zjq.util.MessageBox;

public final class MapScene implements MapListener {

	/**
	 * Runs phases 7 and 8 through run and runMenu, and opens the screens asked for by script
	 * command 4 op 0.
	 */
	public EnhanceScreen menu;
	/**
	 * Receives script command 10 op 0; its flags and the static records are part of the save.
	 */
	public NpcRunner npcRunner;
	public GameCanvas canvas;
	/**
	 * Flipped by toggleSetting and written into the save right after the chapter ratings.
	 */
	public static boolean saveEnabled = true;
	/**
	 * Name of the RecordStore used by save, load, hasSave and deleteSave; save replaces the whole
	 * store with a single record.
	 */
	private String saveName = "shaonv";
	/**
	 * Units to draw, kept in ascending sortKey order by addSortedSprite and rebuilt by
	 * rebuildSprites whenever dirty bit 2 is set.
	 */
	public Vector visibleSprites;
	/**
	 * Effect sprites taken from pendingSprites, sorted the same way and drawn after the overlays
	 * of all visible sprites.
	 */
	public Vector overlaySprites;
	public short [] tileIds;
	public String mapName;
	/**
	 * Header bytes of the loaded map. Index 0 selects the projection (2 to 5 scale tileSize, 5
	 * adds a half-tile shift), 1 to 4 are bit shifts of the packed cell fields, 6 to 9 are the
	 * screen steps per column and row, and 10 and 11 are the tile width and height.
	 */
	public byte [] tileData;
	/**
	 * Width and height in pixels used for collision and cell maths; loadMap recomputes it for
	 * every map from tileData.
	 */
	public static byte [] tileSize = { 24, 24 };
	/**
	 * Field masks paired with the shifts in tileData: index 0 is the tile, 1 the layer object, 2
	 * the unit profile and 3 the mark.
	 */
	public int [] tileMasks;
	/**
	 * Indexed by twice the tile field minus one, so tile field 3 reads tileFlags[5]. The low four
	 * bits block the quarters of the tile; bits 14-15 equal to 1 mark a cell that blocks outright.
	 */
	public static short [] tileFlags;
	/**
	 * Profile tables: row 0 is indexed by object field minus one for layer objects, row 1 by unit
	 * field minus one for unit profiles, and entry 0 of row 1 is the player.
	 */
	public short [][] layerTiles;
	/**
	 * Text rows for each entity; dialog words pick a row by the index packed into them, and
	 * splitLines cuts it into lines.
	 */
	public String [][] entityTexts;
	/**
	 * Script words for each entity index; entity 0 holds the map-wide script, and startEvent swaps
	 * in canvas.globalScript when it runs a script at once.
	 */
	public int [][] entityScripts;
	/**
	 * Packed fields per cell, read as cellData[row][col] with the shifts and masks above; script
	 * command 14 can rewrite single fields.
	 */
	public int [][] cellData;
	/**
	 * Shared scratch and camera state. 0-1 receive results of offsetPosition, cellToScreen and
	 * locate; 2-5 are the visible cell range; 6-7 the current camera offset; 8-9 are read as the
	 * map's pixel size; 10-11 are the map size in cells; 12-13 the focus point; 14-15 the target
	 * offset.
	 */
	public short [] viewState;
	/**
	 * Bit 2 makes rebuildSprites rebuild the sprite lists; bit 4 lets paint draw the HUD once the
	 * phase is 6 or more. paint resets it to 0 at the end of each frame.
	 */
	public byte dirtyFlags = (byte)127;
	/**
	 * Screen rectangle as x0, y0, x1, y1, used for camera clamping, sprite culling and clipping
	 * while drawing.
	 */
	public short [] viewBounds;
	/**
	 * While true, update does nothing and returns true; resetProgress and a successful load clear
	 * it, a failed loadMap and command 10 op 5 set it.
	 */
	private boolean needsReload = true;
	/**
	 * One state byte per entity for each map id, created lazily with every entry 1; reading an
	 * index that is out of range gives 16.
	 */
	private static byte [][] entityStates;
	/**
	 * One short per entity for each map id; command 2 op 0 writes the owner's slot for events that
	 * are not type 2.
	 */
	public static short [][] entityValues;
	private byte [][] mapFlagRows;
	/**
	 * Bit 0 is set on the first fresh visit of a map, which decides between the spawn phase and a
	 * plain revisit; bit 1 is set by command 4 op 3 and tested by prompt 3 of command 11.
	 */
	private byte [] mapFlags;
	/**
	 * Entry 0 counts frames, entry 1 packs byte slots 0-3 (0 phase, 1 event condition, 2 map id),
	 * entry 2 packs 16-bit slots 4 and 5 used as countdowns, entry 3 is the popup scroll offset,
	 * and entry 4 is set to 1 by command 2 op 3.
	 */
	public static int[] counters = new int[5];
	/**
	 * After a map load, the chapter in the high half and the position inside
	 * GameCanvas.chapterMaps in the low half; -1 when the map is in no chapter.
	 */
	public int stepCount = 0;
	public Hero player;
	/**
	 * Units and marks on the current map, filled by loadMap, script spawns and load, and emptied
	 * on every map load.
	 */
	public Vector activeSprites;
	/**
	 * Effect sprites; while one is before stage 4 and unfinished, the player goes into overlay
	 * mode, which hides the tile layers in paint.
	 */
	public Vector pendingSprites;
	/**
	 * Twenty item pickups; the player collects those inside the tile in front of it in findUnitAt,
	 * and paint draws them above the floor layer.
	 */
	public MapSlot[] effectSlots = new MapSlot[20];
	private static Random random = new Random();
	private boolean mapLoading = false;
	/**
	 * Direction steps handed to PathFinder for scripted walks.
	 */
	private static byte[][] dirOffsetsA = {
			{ 1, 0 }, { -1, 0 }, { 0, -1 }, { 0, 1 } };
	/**
	 * Unit vectors for directions 0 down, 1 right, 2 up and 3 left, matching the axes that tryMove
	 * moves along.
	 */
	private static byte[][] dirOffsetsB = {
			{ 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

	/**
	 * When set, the fade bars grow from nothing to full height instead of shrinking.
	 */
	private boolean fadeReverse = false;
	/**
	 * Set by command 4 op 6; the followers list then replaces activeSprites for spawning, lookups,
	 * sprite lists and painting.
	 */
	private boolean followMode = false;
	/**
	 * Solid background colour painted in follow mode, taken from canvas.colors.
	 */
	private int paintColor = 0;
	private Vector followers = new Vector();
	/**
	 * Cleared whenever a matching script word carries a command; a dialog that finds it set jumps
	 * to its last line after panning to the player.
	 */
	boolean actionTaken = false;
	/**
	 * When set, loadMap chooses phase 0 instead of the spawn phases; a map change word clears it
	 * once setup is past phase 0.
	 */
	public boolean restFlag;
	/**
	 * Stack of running events: phase 14 only advances the last element, so newly queued events
	 * finish before older ones resume.
	 */
	public Vector pendingEvents = new Vector();
	static boolean busyLoading = false;
	/**
	 * Values read from column 0 of data panel 6 by loadStats.
	 */
	private short[] stepBuf = new short[1];
	/**
	 * Overwritten by loadStats from data panel 6, rows 0-3 of column 1.
	 */
	public int[] levelThresholds = {0, 20, 50, 120};
	/**
	 * The array is final but its four entries are overwritten by loadStats.
	 */
	public static final int[] dropRates = {80, 16, 3, 1};
	public MessageBox messageBox;
	/**
	 * Pixel read from a new blank 1x1 image; it picks the mini map border colour and is passed to
	 * scaleImage.
	 */
	private int transparentColor = 0;
	/**
	 * Text shown in a bar near the top of the screen, centred when it fits and scrolled otherwise;
	 * null hides it.
	 */
	private String popupText = null;
	/**
	 * Entry 0 of canvas.mapRows, taken in the constructor.
	 */
	short[] spawnPos;

	/**
	 * Bits of the keys a script waits for: bits 0-20 are key indices, and bits 21-25 each accept
	 * either of two keys (see pollHintKey).
	 */
	public static int buttonMask = 0;
	/**
	 * Passed to player.update during a key prompt; set once a required key was consumed and
	 * cleared at the end of that frame.
	 */
	private static boolean skipInput = false;
	/**
	 * Set by command 10 op 13 with index 1; while no keys are required, every update queues a type
	 * 6 event for entity 0 and calls itself once more.
	 */
	boolean queuedRest = false;
	/**
	 * True while a required key has been pressed and processInput runs the prompt; it ends when
	 * processInput succeeds with every allow flag and confirmed set.
	 */
	public static boolean inMenu = false;
	/**
	 * -1 when no prompt is open; 0 to 3 choose which check processInput makes before the prompt
	 * may end.
	 */
	public byte moveMode = -1;
	/**
	 * Prompt gates recomputed by processInput: A waits for player.animDone in mode 0, B for
	 * player.attrs[9] of 0 in mode 1, C is held false in mode 2.
	 */
	boolean allowA = true;
	boolean allowB = true;
	boolean allowC = true;
	/**
	 * Copy of canMove in move mode 3, otherwise true; the key prompt ends only while it is true.
	 */
	private boolean confirmed = true;
	/**
	 * Set by command 4 op 7; makes paint draw the HUD even during event phase 14.
	 */
	private static boolean forceShow = false;
	/**
	 * Type value of the last command 10 op 6, kept in the save.
	 */
	public byte lastMode = 0;
	/**
	 * Three counters feeding the chapter rating; each rating zeroes them.
	 */
	public short[] statCounters = new short[3];
	/**
	 * Per chapter, best values of the three counters and the star rating, with -1 meaning no
	 * record.
	 */
	public short[][] chapterRatings = new short[4][4];
	/**
	 * Reference value for each counter and chapter; a counter equal to its reference scores 100
	 * percent.
	 */
	private static short[][] ratingBase = {
			{85, 50, 85},
			{154, 80, 154},
			{93, 75, 93},
			{316, 100, 316}
	};
	/**
	 * Chapter index of the last rating, which may be outside 0-3 when no rating was stored.
	 */
	public int ratingIndex = -1;
	/**
	 * Target map id of the last map change word.
	 */
	public int stateVersion = -1;
	public boolean busy;
	public boolean autoMode = false;

	/**
	 * False only for the one loadMap called from load, so a restored map skips respawning; loadMap
	 * sets it back to true.
	 */
	private boolean freshStart;
	/**
	 * Next activeSprites index to scan for applySkill during setup subPhase 1.
	 */
	private int scanIndex;
	/**
	 * Sub-step inside the setup phases 0, 1, 2 and 4; each phase resets it to 0 when it hands
	 * over.
	 */
	int subPhase;
	/**
	 * Next entity index whose type 0 or type 1 setup event is still to run.
	 */
	private int spawnIndex;
	/**
	 * Phase that was current before the latest change of slot 0, unless it was 14; phase 14
	 * returns to it once the event stack is empty.
	 */
	int mainPhase;
	/**
	 * Map id at the start of phase 4; when a type 12 event changes the map, phase 6 is not
	 * entered.
	 */
	private int lastMapId;
	
	/**
	 * False while a dialog line is pending, true again once the line's pan or last line is
	 * reached.
	 */
	static boolean waitingInput = true;

	/**
	 * Bar heights drawn by paint; fadeTop is painted at both the top and the bottom.
	 */
	private static int fadeTop = 0;
	private static int fadeBottom = 0;
	/**
	 * Counts 5 down to -1 during phase 9; the bars are recomputed from it every frame.
	 */
	private int fadeStep;
	/**
	 * Full bar heights for the next fade; a zero height in the script word falls back to a fifth
	 * of the screen.
	 */
	private static int fadeMaxTop = GameCanvas.screenHeight / 5;
	private static int fadeMaxBottom = GameCanvas.screenHeight / 5;
	
	public boolean canMove = true;
	static String speakerName = null;
	/**
	 * Shake offsets subtracted from the camera while shakeTime counts down; shakeRange 8 gives
	 * offsets from -4 to 3.
	 */
	public int shakeX = 0;
	public int shakeY = 0;
	public int shakeTime = 0;
	private int shakeRange = 8;
	/**
	 * Counts phase 6 frames; paint passes a third of it to drawScore.
	 */
	public int turnCount = 999;
	public int rewardValue = 0;
	/**
	 * Animation played mid-screen by event phase 8; each frame stays for two updates, as paint
	 * uses talkFrameIndex / 2.
	 */
	private short[] talkFrame = null;
	private int talkFrameIndex = 0;
	/**
	 * Mini map built when setup reaches the snapshot step, scaled to 120 by GameCanvas.scaleImage.
	 */
	private Image mapSnapshot = null;

	/**
	 * level is the number of map ids the per-map tables can hold; the scene starts with the player
	 * on level 0 and waits for loadResources or load.
	 */
	public MapScene(GameCanvas canvas, int level) {
		new Vector();
		busy = false;
		freshStart = true;
		scanIndex = 0;
		subPhase = 0;
		spawnIndex = 0;
		mainPhase = 0;
		lastMapId = 0;
		fadeStep = 5;
		// A fresh mutable image is blank, so its single pixel gives the platform's blank colour
		// for later comparisons.
		Image image;
		image = Image.createImage(1, 1);
		int [] c = new int[1];
		image.getRGB(c, 0, 1, 0, 0, 1, 1);
		transparentColor = c[0];

		// -1 marks a chapter column that has no record yet, which the rating code replaces
		// unconditionally.
		for (int chapter = 0; chapter < chapterRatings.length; chapter++) {
			for (int column = 0; column < chapterRatings[chapter].length; column++) {
				chapterRatings[chapter][column] = -1;
			}
		}
		this.menu = new EnhanceScreen(canvas, this);
		this.npcRunner = new NpcRunner(canvas, this);
		this.canvas = canvas;
		this.viewState = new short[16];
		this.layerTiles = new short[2][];
		this.viewBounds = new short[4];
		viewBounds[0] = 0;
		viewBounds[1] = 0;
		viewBounds[2] = (short) GameCanvas.screenWidth;
		viewBounds[3] = (short) GameCanvas.screenHeight;
		// These tables are static, so building a new scene discards the map states of any earlier
		// one.
		entityStates = new byte[level][];
		entityValues = new short[level][];
		mapFlagRows = new byte[level][];
		mapFlags = new byte[level];
		activeSprites = new Vector();
		pendingSprites = new Vector();
		visibleSprites = new Vector();
		overlaySprites = new Vector();
		for (int i = 0; i < effectSlots.length; i++) {
			effectSlots[i] = new MapSlot(this, 0, 0);
		}
		player = new Hero(this);
		// The shared generator behind randomInt and randomPercent gets a new seed per scene.
		random.setSeed(System.currentTimeMillis());
		Clock.select(18);
		messageBox = new MessageBox();

		player.loadLevel(0);
		
		short [][] spawnRow = new short[1][];
		// Entry 0 of mapRows, copied out by extract, becomes spawnPos.
		this.canvas.extract(this.canvas.mapRows, 0, spawnRow);
		this.spawnPos = spawnRow[0];
	}

	/**
	 * Reads tuning from panel 6. Column 0 fills stepBuf; in column 1, rows 0-3 fill
	 * levelThresholds, rows 4-7 dropRates, and row 8 gives minutes for Hero.intervalMs (5 gives
	 * 300000 ms).
	 */
	private void loadStats() {
		this.menu.loadAssets();
		
		// Panel 6 is loaded into dataList as a table; tableValue reads it by row and column.
		this.canvas.loadData(6, this.canvas.dataList, false);

		for (int i = 0; i < this.stepBuf.length; i++) {
			this.stepBuf[i] = (short) GameCanvas.tableValue(this.canvas.dataList, i, 0, 0, null,
					false);
		}
		for (int i = 0; i < this.levelThresholds.length; i++) {
			this.levelThresholds[i] = (short) GameCanvas.tableValue(this.canvas.dataList, i, 1, 0,
					null, false);
		}
		for (int i = 0; i < dropRates.length; i++) {
			dropRates[i] = (short) GameCanvas.tableValue(this.canvas.dataList,
					i + this.levelThresholds.length, 1, 0, null, false);
		}
		Hero.intervalMs = 60*1000*GameCanvas.tableValue(this.canvas.dataList, this.levelThresholds.length+MapScene.dropRates.length, 1, 0,
				null, false);
		// dataList is emptied before panel 30 is loaded into configData, so the tuning table does
		// not stay in memory.
		this.canvas.dataList.removeAllElements();
		this.canvas.loadData(30, this.canvas.configData, true);
	}

	/**
	 * Runs an event's script from evt.step. A word matches when its trigger type equals evt.type
	 * and its condition nibble is 0 or evt.condition; unmatched words are skipped. Commands
	 * needing frames set evt.phase and stop the scan so phase 14 finishes them; reaching the end
	 * drops the event. Returns true only after a type 4 match or a map change.
	 */
	public final boolean runEvent(MapEvent evt) {
		// The condition is the entity's state byte from entityState. At 16 or more, which includes
		// the out-of-range answer 16, nothing runs and the event leaves the queue.
		if (entityScripts[evt.entity] != null && evt.condition < 16) {
			boolean touched = false;
			this.busy = true;
			this.actionTaken = false;
			int cellX = 0;
			int cellY = 0;
			int cellLayer = 0;
			// Resumes where the previous call stopped, so a word whose frames have finished is not
			// run twice.
			int i = evt.step;
			eventLoop: while (i < entityScripts[evt.entity].length) {
				// bits 28-31: trigger type, 24-27: condition (0 = any), 20-23: command
				int wordCondition;
				if ((entityScripts[evt.entity][i] >> 28 & 0xF) == evt.type
						&& ((wordCondition = entityScripts[evt.entity][i] >> 24 & 0xF) == 0 || wordCondition == evt.condition)) {
					// Every matching word clears the player's flags before its command runs.
					this.player.clearFlags();
					// Touch events turn the player to its stored facing and redraw before the
					// command runs.
					if (evt.type == 4) {
						this.player.setAction(this.player.attrs[8], 0);
						this.canvas.refresh();
						touched = true;
					}
					int command;
					if ((command = entityScripts[evt.entity][i] >> 20 & 0xF) != 0) {
						this.actionTaken = false;
					}
					// Type 14 events do nothing during the setup phases 0 to 3 unless the word is
					// command 10.
					if (evt.type == 14 && counterOp(0, 0, false) < 4 && command != 10) {
						break;
					}
					switch (command) {
					case 0: {
						// Bits 14-19 pick the text row and bits 10-13 the dialog kind.
						int textIndex = entityScripts[evt.entity][i] >> 14 & 0x3F;
						int textKind = entityScripts[evt.entity][i] >> 10 & 0xF;

						// Kind 6 only joins the lines into popupText and resets its scroll offset;
						// the scan goes on with the next word.
						if (6 == textKind) {
							String[] cont = GameCanvas.splitLines(entityTexts[evt.entity][textIndex]);
							StringBuffer buf = new StringBuffer();
							for (int k = 0; k < cont.length; k++) {
								buf.append(cont[k]);
							}
							this.popupText = buf.toString();
							MapScene.counters[3] = 0;
							break;
						}

						// args[3] text row, args[4] kind, args[5] current line; phase 1 of update
						// shows the lines and advances step after the last one.
						evt.args[3] = textIndex;
						evt.args[4] = textKind;
						evt.args[5] = 0;
						evt.phase = 1;
						this.canvas.refresh();

						if (command != 9) {
							evt.targets.removeAllElements();
						}

						return false;
					}
					case 1: {
						// Any phase above 0 means map setup is over, so the rest flag is dropped
						// before travelling.
						if (counterOp(0, 0, false) > 0) {
							this.restFlag = false;
						}

						// Bits 14-19 give the map, 8-13 the column, 2-7 the row and 0-1 the
						// facing.
						int newMap = entityScripts[evt.entity][i] >> 14 & 0x3F;
						int newX = entityScripts[evt.entity][i] >> 8 & 0x3F;
						int newY = entityScripts[evt.entity][i] >> 2 & 0x3F;
						int newFacing = entityScripts[evt.entity][i] & 0x3;

						this.stateVersion = newMap;
						System.out.println(new StringBuffer().append("iMapid ======  ").append(newMap).toString());
						
						this.mapLoading = true;
						this.busy = false;
						GameCanvas.wrapLines = null;
						this.loadMap(newMap, newX, newY, newFacing);
						// Anchor 1 puts the player at three quarters of the width when facing is
						// 0, anchor 2 at one quarter otherwise.
						this.scrollCamera(newX, newY, true, true, player.facing == 0 ? 1 : 2);
						this.updateCamera(true);
						this.visibleSprites.removeAllElements();
						this.overlaySprites.removeAllElements();
						this.addSortedSprite(this.player, this.visibleSprites);
						this.dirtyFlags = 3;
						this.player.refresh();

						GameCanvas.wrapLines = this.canvas.wrapText(GameCanvas.labels[23], '|', GameCanvas.screenWidth);

						// Every queued event belongs to the old map, so the stack is emptied and
						// true tells the caller the scene changed.
						this.pendingEvents.removeAllElements();
						return true;
					}
					case 2: {
						// Bits 17-19 give the operation, 5-16 a 12-bit value and 0-4 a clock
						// index.
						int op = (entityScripts[evt.entity][i] >> 17 & 0x7);
						int value = (entityScripts[evt.entity][i] >> 5 & 0xFFF);
						int clock = (entityScripts[evt.entity][i] & 0x1F);

						switch (op) {
						case 0: {
							if ((evt.owner != null) && (evt.owner.attrs[7] != 0)) {
								if (evt.type == 2) {
									evt.owner.state[2] = (short) (value);
								} else {
									// Events of other types store the value in entityValues of the
									// current map, at the owner's entity id.
									MapScene.entityValues[counterOp(2, 0,false)][evt.owner.attrs[7]] = (short)(value);
								}
							}
							break;
						}
						case 1: {
							// Slots 4 and 5 count down once per update; at zero update starts a
							// type 8 event, queued for slot 5 and run at once for slot 4.
							counterOp(4, value, true);
							break;
						}
						case 2: {
							counterOp(5, value, true);
							break;
						}
						case 3: {
							// Op 3 yields for one frame: step moves past this word and the event
							// stays queued, so phase 14 resumes it on the next update.
							MapScene.counters[4] = 1;
							evt.step++;
							break eventLoop;
						} 
						case 4: {
							// Ops 4 and 5 move the clock by value thousand units backwards or
							// forwards and let the player timer react.
							Clock.adjust(clock, -value * 1000);					
							player.tickTimer();
							break;
						}
						case 5: {
							Clock.adjust(clock, value * 1000);
							player.tickTimer();
							break;
						}
						default:
							break;
						}
						break;
					}
					case 3:
					case 8: {
						int currentMap = counterOp(2, 0, false);
						// Bits 12-19 minus one pick the map, where 0 means the current one. Bits
						// 5-11 minus one pick the entity, where 0 means the owner, or entity 1 for
						// type 12 and entity 0 for type 6 events without an owner. Bits 0-4 hold
						// the new state. An entity left at -1 makes entityState ignore the write.
						int targetMap = (entityScripts[evt.entity][i] >> 12 & 0xFF) - 1;
						int entity = (entityScripts[evt.entity][i] >> 5 & 0x7F) - 1;
						int newState = entityScripts[evt.entity][i] & 0x1F;
						
						if (entity == -1) {
							if (evt.owner != null) {
								entity = evt.owner.attrs[7];
							} else if (evt.type == 12) {
								entity = 1;
							} else if (evt.type == 6) {
								entity = 0;
							}
						}
						
						if (targetMap == -1) {
							targetMap = currentMap;
						}
						this.entityState(targetMap , entity, newState, true);
						// State 16 on the current map also kills the units carrying that entity
						// id, searched in followers while follow mode is on.
						if (newState == 16 && MapScene.entityStates[targetMap] != null && targetMap == currentMap) {
							if (this.followMode) {
								for (int m = 0; m < this.followers.size(); m++) {
									Unit follower = ((Unit) this.followers
											.elementAt(m));
									if (follower.attrs[7] == entity) {
										follower.die();
										follower.paused = true;
									}
								}
								break;
							}
							for (int m = 0; m < this.activeSprites.size(); m++) {
								Unit unit = ((Unit) this.activeSprites
										.elementAt(m));
								if (unit.attrs[7] == entity) {
									unit.die();
									unit.paused = true;
								}
							}
						}
						break;
					}
					case 4: {
						// Bits 17-19 give the operation, 12-16 a parameter, 6-11 and 0-5 two
						// values.
						int op = entityScripts[evt.entity][i] >> 17 & 7;
						int param = entityScripts[evt.entity][i] >> 12 & 31;
						int first = entityScripts[evt.entity][i] >> 6 & 63;
						int second = entityScripts[evt.entity][i] & 63;

						switch (op) {
						case 0: {
							this.menu.enterScreen(first, param);
							break;
						}
						case 1: {
							// A camera pan: to the player when both values are 0, otherwise to the
							// centre of cell (first, second), moving param pixels per frame.
							if (first != -1 && second != -1) {
								evt.phase = 4;
								short[] xy = new short[2];
								if (first == 0 && second == 0) {
									xy[0] = this.player.state[0];
									xy[1] = this.player.state[1];
								} else {
									this.cellToScreen(first, second, xy);
								}
								evt.args[0] = param;
								evt.args[1] = xy[0];
								evt.args[2] = xy[1];
								break eventLoop;
							}
							break;
						}
						case 2: {
							switch (param) {
							case 0:
								this.fadeReverse = false;
								break;
							case 1:
								this.fadeReverse = true;
								break;
							default:
								break;
							}

							this.fadeStep = 5;
							// Script heights are halved in the word; for example a value of 20
							// gives a 40 pixel bar.
							int topHeight = first << 1;
							int bottomHeight = second << 1;
							if(bottomHeight==0){
								fadeMaxBottom = GameCanvas.screenHeight / 5;
							} else{
								fadeMaxBottom =bottomHeight;
							}
							
							if(topHeight ==0){
								fadeMaxTop = GameCanvas.screenHeight / 5;
							} else{
								fadeMaxTop =topHeight;
							}
								
							// Phase 9 runs six frames while fadeStep counts from 5 to -1.
							evt.phase = 9;
							break eventLoop;
						}
						case 3: {
							this.mapFlags[counterOp(2,0,false)] |= 2;	
							break;
						}
						case 4: {
							// The owner is the first active sprite with this entity id that has
							// frames, or null.
							Unit owner = null;
							for (int m = 0; m < this.activeSprites.size(); m++) {
								owner = ((Unit) this.activeSprites.elementAt(m));
								if (owner.attrs[7] == param && owner.frames != null) {
									break;
								}
								owner = null;
							}
							// The new type 1 event goes on top of the stack and runs before this
							// one; step advances so this word does not repeat.
							MapEvent queued = new MapEvent(param, 1,
									entityState(-1, param, 0, false), owner);
							this.pendingEvents.addElement(queued);
							evt.step++;
							return false;
						}
						case 5: {
							if (param == 0) {
								GameCanvas.reset();
							}
							break;
						}
						case 6: {
							switch (param) {
							case 0: {
								// Follow mode uses the followers list instead of activeSprites for
								// spawning, lookups and painting, and paints over a solid color
								// taken from colors.
								this.followers.removeAllElements();
								this.followMode = false;
								break;
							}
							case 1: {
								this.followMode = true;
								try {
									this.paintColor = this.canvas.colors[first];
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							default:
								break;
							}
							break;
						}
						case 7: {
							forceShow = param == 1;
							break;
						}
						default:
							break;
						}
						break;
					}
					case 5: {
						// Bits 4-11 pick a stats row and bits 2-3 the direction; owners of kind 50
						// or less also reload their stats.
						int statsRow = entityScripts[evt.entity][i] >> 4 & 255;
						int direction = entityScripts[evt.entity][i] >> 2 & 3;
						if (evt.owner != null && evt.owner.frames != null) {
							evt.owner.setAction(direction, 0);
							if (evt.owner.kind <= 50) {
								evt.owner.loadStats(statsRow);
							}
							addSortedSprite(evt.owner, this.visibleSprites);
						}
						break;
					}
					case 6: {
						// Bits 16-19 give the operation, bits 9-15 an amount biased by 63 and bits
						// 0-8 a parameter; a field of 73 gives amount 10, a field of 0 gives -63.
						int op = entityScripts[evt.entity][i] >> 16 & 0xF;
						int amount = (entityScripts[evt.entity][i] >> 9 & 0x7F) - 63;
						int param = entityScripts[evt.entity][i] & 511;

						switch (op) {
						case 0:
							this.player.addValue(amount * param, 6);
							break;
						case 1:
						case 2:
						case 3: {
							// Ops 1 to 3 add param as an item amount times; a zero or negative
							// amount adds nothing.
							for (int n = 0; n < amount; n++) {
								this.player.acquireSlot(param, 0);
							}
							break;
						}
						case 4: {
							this.player.addValue(amount * param, 20);
							break;
						}
						case 6: {
							this.player.addValue(amount, param + 21);
							break;
						}
						case 7: {
							this.player.addValue(amount, 7);
							break;
						}
						case 9: {
							// Op 9 applies the quick slot entry at index amount, then param as a
							// second bonus.
							this.player.applyBonus(Hero.quickSlots[amount][0], Hero.quickSlots[amount][1], true);
							this.player.applyBonus(param, 0, true);
							break;
						}
						case 11: {
							this.player.loadLevel(amount);
							break;
						}
						case 13: {
							this.player.addValue(amount * param, 27);
							break;
						}
						default:
							break;
						}
						break;
					}
					case 7: {
						// Bits 10-16 minus one pick a unit kind, 0 meaning the player; bits 7-9
						// give the change and 0-6 an amount. The event owner is preferred when its
						// kind matches, otherwise the first active sprite of that kind.
						int unitKind = (entityScripts[evt.entity][i] >> 10 & 0x7F) - 1;
						int change = entityScripts[evt.entity][i] >> 7 & 0x7;
						int amount = entityScripts[evt.entity][i] & 0x7F;
						if (unitKind != -1) {
							Unit unit = null;
							if (unitKind == 0) {
								unit = this.player;
							} else if (evt.owner != null) {
								if (evt.owner.kind == unitKind) {
									unit = evt.owner;
								} else {
									for (int m = 0; m < this.activeSprites.size(); m++) {
										unit = ((Unit) this.activeSprites.elementAt(m));
										if (unit.kind == unitKind) {
											break;
										} else {
											unit = null;
										}
									}
								}
							}
							if (unit != null) {
								if (change == 0) {
									unit.attrs[Unit.chargeSlot] = 0;
								} else if (change == 1) {
									unit.attrs[Unit.chargeSlot] = (byte) amount;
								} else if (change == 2) {
									if (unit == this.player) {
										// For the player the amount is a percentage of stat 8; 50
										// with stat 8 at 200 adds 100 through changeStat.
										this.player.changeStat(amount
												* this.player.getStat(8)/100 , 2, true);
									} else {
										// Integer percent of values[16]. Example: amount 50 and
										// values[16] 300 give 150.
										unit.values[2] = amount * unit.values[16]
												/ 100;
									}
								} else if (change == 3) {
									if (unit == this.player) {
										this.player.changeStat(amount
												* this.player.getStat(18)/100, 19, true);
									}
								} else if (change == 4) {
									if (unit != this.player) {
										// Changes 4 and 5 raise values[0] or values[1] of units
										// other than the player by amount percent; 20 percent of
										// 150 adds 30.
										unit.values[0] += amount * unit.values[0] / 100;
									}
								} else if (change == 5) {
									if (unit != this.player) {
										unit.values[1] += amount * unit.values[1] / 100;
									}
								}
							}
						}
						break;
					}
					case 9: {
						// Bits 15-19 give the entity id (0 is the player), 12-14 the operation,
						// then two 6-bit values.
						int entity = entityScripts[evt.entity][i] >> 15 & 0x1F;
						int op = entityScripts[evt.entity][i] >> 12 & 0x7;
						int first = (entityScripts[evt.entity][i] >> 6 & 0x3F);
						int second = (entityScripts[evt.entity][i] & 0x3F);
						Unit unit = null;
						if (entity == 0) {
							unit = this.player;
						} else if (this.followMode) {
							for (int m = 0; m < this.followers.size(); m++) {
								unit = ((Unit) this.followers.elementAt(m));
								if (unit.attrs[7] == entity) {
									break;
								} else {
									unit = null;
								}
							}
						} else {
							for (int m = 0; m < this.activeSprites.size(); m++) {
								unit = ((Unit) this.activeSprites.elementAt(m));
								if (unit.attrs[7] == entity) {
									break;
								} else {
									unit = null;
								}
							}
						}
						// Only op 6 runs without a unit, because it reads its profile from
						// layerTiles instead.
						if (op != 6 && unit == null) {
							break;
						}
						switch (op) {
						case 0: {
							// Op 0 stores the destination cell and adds the unit to the walkers of
							// a later op 1 word.
							unit.attrs[14] = (byte) first;
							unit.attrs[15] = (byte) second;
							evt.targets.addElement(unit);
							break;
						}
						case 1: {
							Vector obstacles = new Vector();
							// Each walker gets a path that avoids the cells of every other visible
							// unit that has frames; its step counters are reset first.
							for (int m = 0; m < evt.targets.size(); m++) {
								Unit mover = ((Unit) evt.targets.elementAt(m));
								obstacles.removeAllElements();
								for (int n = 0; n < visibleSprites.size(); n++) {
									Unit other = ((Unit) visibleSprites.elementAt(n));
									if (other != mover && other.frames != null) {
										byte[] cell = new byte[2];
										cell[0] = other.attrs[0];
										cell[1] = other.attrs[1];
										obstacles.addElement(cell);
									}
								}
								mover.snapToCell(mover.attrs[0], mover.attrs[1],
										true);
								mover.path = new PathFinder(mover, obstacles,
										mover.attrs[0], mover.attrs[1],
										mover.attrs[14], mover.attrs[15],
										dirOffsetsA, this.cellData).path;
								mover.pathIndex = 0;
								mover.stepCount = 0;
								mover.lastDirection = -1;
							}
							evt.phase = 6;
							break eventLoop;
						}
						case 4: {
							// Op 4 faces the unit, starts action second and adds it to targets; op
							// 5 then waits in phase 7 until those actions end.
							unit.attrs[8] = (byte) first;
							unit.setFacing(first);
							unit.state[5] = (short) second;
							evt.targets.addElement(unit);
							break;
						}
						case 5: {
							evt.phase = 7;
							break eventLoop;
						}
						case 6: {
							// args[0] entity profile row, args[1] animation index, args[2] number
							// of loops, args[3] loops done.
							evt.args[0] = entity;
							evt.args[1] = first;
							evt.args[2] = second;
							evt.args[3] = 0;
							evt.phase = 8;
							break eventLoop;
						}
						case 7: {
							this.player.resetControl();
							break;
						}
						default:
							break;
						}
						break;
					}
					case 10:
					{
						// Bits 16-19 give the operation, 10-15 an index biased by one, 2-9 a value
						// and 0-1 a mode.
						int op = entityScripts[evt.entity][i] >> 16 & 0xF;
						int index = (entityScripts[evt.entity][i] >> 10 & 0x3F) - 1;
						int value = (entityScripts[evt.entity][i] >> 2 & 0xFF);
						int mode = entityScripts[evt.entity][i] & 0x3;

						switch (op) {
						case 0: {
							this.npcRunner.act(index, value, mode);
							break;
						}
						case 5: {
							this.needsReload = true;
							break;
						}
						case 6: {
							byte type=(byte)index;
							if(type==0){
								// the chapter is stored in the high half of stepCount
								int chapter=(this.stepCount>>16)-1;
								this.ratingIndex = chapter;
								// Only chapters 1-4 (index 0-3) keep ratings. Columns 0 and 2 keep
								// the highest count, column 1 the lowest, and -1 means no record.
								// Column 3 receives this run's stars.
								switch(chapter){
								case 0:
								case 1:
								case 2:
								case 3:
									for(int n=0;n<this.chapterRatings[chapter].length;n++){
										if(n==this.chapterRatings[chapter].length-1){
										// The counters become percentages of ratingBase, and
										// column 1 counts against the score. For chapter 0 with
										// counters 85, 25 and 68: 100 + (100 - 50) + 80 = 230,
										// divided by 3 gives 76, so one star.
										int rating=(this.statCounters[0]*10000/MapScene.ratingBase[chapter][0]/100
										+(100-this.statCounters[1]*10000/MapScene.ratingBase[chapter][1]/100)
								+this.statCounters[2]*10000/MapScene.ratingBase[chapter][2]/100)/3;
										int star;
										if(rating<60){
											star=0;
										} else if(rating<80){
											star=1;
										} else if(rating<90){
											star=2;
										} else if(rating<95){
											star=3;
										} else{
											star=4;
										}
											this.chapterRatings[chapter][n]=(short)star;
										} else{
											if(n==1){
												if((this.chapterRatings[chapter][n]==-1||this.statCounters[n]<this.chapterRatings[chapter][n])){
													this.chapterRatings[chapter][n]=this.statCounters[n];
												}
											} else{
												if((this.chapterRatings[chapter][n]==-1||this.statCounters[n]>this.chapterRatings[chapter][n])){
													this.chapterRatings[chapter][n]=this.statCounters[n];
												}
											}
										}
									}
									this.canvas.dirty=true;
									break;
								default:
									break;
								}
								// Counters are zeroed after every type 0 op, even when no chapter
								// matched.
								for(int n=0;n<this.statCounters.length;n++){
									this.statCounters[n]=0;
								}
							}
							this.lastMode=type;
							break;
						}
						case 10: {
							if (index != -1) {
								// Op 10 only adds the key to the required set; op 11 also waits
								// for it in phase 10.
								requireKey(index, mode, value);
							}
							break;
						}
						case 11: {
							if (index != -1) {
								requireKey(index, mode, value);
							}
							evt.phase = 10;
							break eventLoop;
						}
						case 12: {
							if (index != -1) {
								requireKey(index, mode, value);
							}

							// Op 12 replaces the required set with this key, feeds its press and
							// release to the canvas, and records the current phase as mainPhase
							// before switching to phase 11.
							buttonMask = 0;
							skipInput = true;

							this.canvas.keyPressed(GameCanvas
									.keyCodeOf(index));
							this.canvas.keyReleased(GameCanvas
									.keyCodeOf(index));
							counterOp(0, counterOp(0, 0, false), true);

							evt.phase = 11;
							break eventLoop;
						}

						case 13: {
							this.queuedRest = index == 1;
							break;
						}
						default:
							break;
						}
						break;
					}
					case 11: {
						// Bits 16-19 give the prompt kind, 10-15 the text row and 3-9 a map id
						// whose flags prompt 3 tests.
						int prompt = entityScripts[evt.entity][i] >> 16 & 0xF;
						int textIndex = entityScripts[evt.entity][i] >> 10 & 0x3F;
						int flagMap = entityScripts[evt.entity][i] >> 3 & 0x7F;
						// Prompt 0 is a choice answered in phase 2, prompt 2 a number entry
						// answered in phase 3; step stays on this word until the answer arrives.
						if (prompt == 0) {
							this.canvas.choiceState = 0;
							evt.args[0] = textIndex;
							evt.phase = 2;

							return false;
						}
						if (prompt == 2) {
							this.canvas.choiceState = 0;
							evt.args[0] = textIndex;
							evt.phase = 3;

							return false;
						}
						if (prompt == 3) {
							evt.step++;
							// Prompt 3 answers at once: map flag bit 1 set queues a type 9 event,
							// otherwise a type 10 event, both with this event's condition.
							if(((this.mapFlags[flagMap] >> 1)&1) == 1)
							{
								MapEvent answer = new MapEvent(evt.entity, 9,
										evt.condition, evt.owner);
								this.pendingEvents.addElement(answer);
								return false;
							}
							MapEvent answer = new MapEvent(evt.entity, 10,
									evt.condition, evt.owner);
							this.pendingEvents.addElement(answer);
							return false;
						}
						break;
					}
					case 13:
					{
						// Bits 14-19 are a profile kind to find in layerTiles[1], 10-13 the
						// operation, 2-9 a value and 0-1 a direction. Operation 0 only remembers the
						// column that operation 1 spawns at, with the value as the row. Both words
						// must run in the same call.
						int profileKind = (entityScripts[evt.entity][i] >> 14 & 0x3F);
						int op = entityScripts[evt.entity][i]>> 10 & 15;
						int value = entityScripts[evt.entity][i] >> 2 & 0xFF;
						int direction = entityScripts[evt.entity][i] & 0x3;

						switch(op){ 
						case 0:{
							cellX = value;
							break;
						}
						case 1:{
							short profile=0;
							// The first unit profile whose kind field matches is used; without a
							// match profile stays 0.
							for(int n=0;n<this.layerTiles[1].length;n++){
								if((this.canvas.cellInfo[this.layerTiles[1][n]]>>4&0x3F)==profileKind){
									profile=this.layerTiles[1][n];
									break;
								}	
							} 
							Unit unit;
							// Kinds under 50 become plain units, the rest map NPCs, the same split
							// loadMap uses.
							if((this.canvas.cellInfo[profile]>>4&0x3F)<50){
								unit = new Unit(this,0,0);	
							} else{
								unit = new MapNpc(this,0,0);
							}
							this.counterOp(2,0,false);
							unit.init(cellX,value,profile,0,2);
							if(this.followMode){
								this.followers.addElement(unit);
							} else{
								this.activeSprites.addElement(unit);
							}
							this.addSortedSprite(unit,this.visibleSprites);
							break;
						}
						case 3:{
							Unit unit=null;
							short profile=0;
							for(int n=0;n<this.layerTiles[1].length;n++){
								if((this.canvas.cellInfo[this.layerTiles[1][n]]>>4&0x3F)==profileKind){
									profile=this.layerTiles[1][n];
									break;
								}	
							}
							if(this.followMode){
								// Ops 3 and 4 look from the newest unit back for a spawned unit
								// (attrs[11] 2) with the matching profile, so the last spawn is
								// changed.
								for(int m=this.followers.size()-1;m>=0;m--){
									unit=((Unit)this.followers.elementAt(m));	
									if(unit.attrs[11]==2&&unit.profile==(this.canvas.cellInfo[profile])){
										break;
									}
									unit=null;
								}
							} else{
								for(int m=this.activeSprites.size()-1;m>=0;m--){
									unit=((Unit)this.activeSprites.elementAt(m));	
									if(unit.attrs[11]==2&&unit.profile==(this.canvas.cellInfo[profile])){
										break;
									}
									unit=null;
								}
							}
							if(unit!=null){
								unit.loadStats(value);
							}
							break;
						}
						case 4:{
							Unit unit=null;
							short profile=0;
							for(int n=0;n<this.layerTiles[1].length;n++){	
								if((this.canvas.cellInfo[this.layerTiles[1][n]]>>4&0x3F)==profileKind){
									profile=this.layerTiles[1][n];
									break;
								}	
							}
							if(this.followMode){
								for(int m=this.followers.size()-1;m>=0;m--){
									unit=((Unit)this.followers.elementAt(m));	
									if(unit.attrs[11]==2&&unit.profile==(this.canvas.cellInfo[profile])){
										break;
									}
									unit=null;
								}
							} else{
								for(int m=this.activeSprites.size()-1;m>=0;m--){
									unit=((Unit)this.activeSprites.elementAt(m));	
									if(unit.attrs[11]==2&&unit.profile==(this.canvas.cellInfo[profile])){
										break;
									}
									unit=null;
								}
							}
							if(unit!=null){
								// Op 4 gives the spawned unit the entity id value so later words
								// can find it.
								unit.attrs[7]=(byte)value;
								unit.setAction(direction,0);
								addSortedSprite(unit, this.visibleSprites);
							}
							break;
						}
						case 5:{
							// Op 5 needs an event with an owner.
							evt.owner.reviveAtSpawn();
							break;
						}
						default:
							break;
						}
						break;
					}
					case 14:
					{
						// Bits 18-19 give the operation; op 0 records a cell and a layer from bits
						// 10-17, 2-9 and 0-1 for the following words of this same call.
						int op = entityScripts[evt.entity][i] >> 18 & 3;
						int columnOrValue = entityScripts[evt.entity][i] >> 10 & 0xFF;
						int row = entityScripts[evt.entity][i] >> 2 & 0xFF;
						int layer = entityScripts[evt.entity][i] & 3;
						if (op == 0) {
							cellX = columnOrValue;
							cellY = row;
							cellLayer = layer;
							break;
						}
						// writes columnOrValue into the bit field of layer cellLayer at the remembered cell
						if (cellLayer != 3) {
							int mask;
							// Layer n uses tileMasks[n] and shift tileData[n + 1]. With mask 0x3F
							// and shift 6, value 5 clears bits 6-11 and stores 320 there.
							if (cellLayer >= 0 && cellLayer <= 4 && (mask = this.tileMasks[cellLayer]) != 0) {
								byte shift = this.tileData[cellLayer + 1];
								if (cellX >= 0 && cellY >= 0 && cellY < this.cellData.length && cellX < this.cellData[cellY].length) {
									int portion = columnOrValue & mask;
									this.cellData[cellY][cellX] &= ~((mask) << (shift));
									this.cellData[cellY][cellX] |= (portion) << (shift);
								}
							}
						}
						break;
					}
					default:
						break;
					}
					// Command 9 keeps targets so several op 0 or op 4 words can collect units
					// before op 1 or op 5 waits on them; every other command clears the list.
					if (command != 9) {
						evt.targets.removeAllElements();
					}
				}
				// step follows i so a later call resumes after the last finished word; break
				// eventLoop skips this and leaves step on the word whose frames are still running.
				i++;
				evt.step = i;
			}

			// A finished event leaves the stack; the scene is idle again only when nothing else is
			// queued.
			if (evt.step == entityScripts[evt.entity].length) {
				this.pendingEvents.removeElement(evt);
				this.player.refresh();
				evt.targets.removeAllElements();

				if (this.pendingEvents.size() == 0) {
					this.busy = false;
				}
			}

			return touched;
		}
		// Events with no script, or with condition 16 or more, are dropped without running.
		this.pendingEvents.removeElement(evt);
		return false;
	}

	/**
	 * Adds the key to the required set. In mode 0 the value becomes moveMode, which processInput
	 * reads to choose the condition the prompt waits on; any other mode clears moveMode to -1.
	 */
	private void requireKey(int key, int mode, int value) {
		buttonMask |= 1 << key;
		if (mode == 0) {
			moveMode = (byte) value;
			if (value == 0) {
				allowA = false;
				allowB = true;
				allowC = true;
				allowA = true;
				return;
			}
			if (value == 1) {
				allowA = true;
				allowB = false;
				allowC = true;
				allowA = true;
				return;
			}
			if (value == 2) {
				allowA = true;
				allowB = true;
				allowA = true;
				allowC = false;
				return;
			}
			if (value == 3) {
				allowA = true;
				allowB = true;
				allowC = true;
				allowA = false;
				return;
			}
		} else {
			moveMode = -1;
		}
	}

	/**
	 * Tells whether a script holds a matching word of type 1 or 4 only, using the same type and
	 * condition test as runEvent; other types always give false.
	 */
	public static boolean hasTrigger(int[] codes, int type, int condition) {
		if (codes != null && condition < 16) {
			boolean found = false;
			for (int i = 0; i < codes.length; i++) {
				int trigger;
				if ((codes[i] >> 28 & 0xf) == type && ((trigger = codes[i] >> 24 & 0xf) == 0 || trigger == condition) && (type == 4 || type == 1)) {
					found = true;
					break;
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * Loads map data through the canvas, shows a dialog and sets needsReload when that fails, then
	 * sizes tiles, places the player, clears the sprite lists and, on a fresh load, spawns units
	 * and chooses the next setup phase. Returns false only when the data could not be loaded.
	 */
	private boolean loadMap(int mapId, int cellX, int cellY, int facing) {
		if (!canvas.loadMapData(mapId, this)) {
			String[] args = {new StringBuffer().append("").append(mapId).toString()};
			canvas.showDialog(GameCanvas.format(GameCanvas.labels[9], args), null, 1, 8);
			needsReload = true;
			return false;
		}
		switch (tileData[0]) {
			case 2:
				// Projections 2 to 4 scale the stored tile width to a 24 pixel base; for
				// projection 2, a width of 88 gives 88 * 24 / 44 = 48.
				tileSize[0] = tileSize[1] = (byte) (tileData[10] * 24 / 44);
				break;
			case 3:
				tileSize[0] = tileSize[1] = (byte) (tileData[10] * 24 / 42);
				break;
			case 4:
				tileSize[0] = tileSize[1] = (byte) (tileData[10] * 24 / 33);
				break;
			case 5:
				tileSize[0] = tileSize[1] = tileData[10];
				break;
			default:
				tileSize[0] = tileData[10];
				tileSize[1] = tileData[11];
				break;
		}
		// Storing the map id in slot 2 and then zeroing counters[2] also stops both countdown
		// slots.
		counterOp(2, mapId, true);
		counters[2] = 0;
		if (layerTiles[1].length > 0) {
			short profileIndex = layerTiles[1][0];
			// A negative column comes from load, where the player already holds its saved position
			// and only its frames, profile and collision box are refreshed.
			if (cellX >= 0) {
				player.init(cellX, cellY, profileIndex, 0, 2);
			} else {
				player.frames = canvas.animFrames[profileIndex];
				player.profile = canvas.cellInfo[profileIndex];
				player.loadCollisionBox();
			}
			player.setAction(facing, 0);
		}
		activeSprites.removeAllElements();
		pendingSprites.removeAllElements();
		for (int i = 0; i < effectSlots.length; i++) {
			effectSlots[i].clear();
		}
		messageBox.clear();
		if (freshStart) {
			// First visit: set bit 0, allocate the state tables with every entity at 1, and choose
			// phase 2 to run spawn scripts. A revisit chooses phase 1, and the rest flag chooses
			// phase 0 in both cases.
			if (mapFlags[mapId] == 0) {
				mapFlags[mapId] |= 1;
				if (entityStates[mapId] == null) {
					entityStates[mapId] = new byte[entityScripts.length];
					mapFlagRows[mapId] = new byte[entityScripts.length];
					if (entityValues[mapId] == null) {
						entityValues[mapId] = new short[entityScripts.length];
					}
					for (int i = 0; i < entityStates[mapId].length; i++) {
						entityStates[mapId][i] = 1;
					}
				}
				if (restFlag) {
					counterOp(0, 0, true);
				} else {
					counterOp(0, 2, true);
					subPhase = 0;
				}
			} else if (restFlag) {
				counterOp(0, 0, true);
			} else {
				counterOp(0, 1, true);
				subPhase = 0;
			}
			for (int row = 0; row < cellData.length; row++) {
				for (int col = 0; col < cellData[row].length; col++) {
					// Each cell may hold a unit profile field and a mark field; a unit is created
					// for the first, and an invisible mark unit (mode 3) for the second.
					int npcIndex = cellData[row][col] >> tileData[3] & tileMasks[2];
					int markIndex = cellData[row][col] >> tileData[4] & tileMasks[3];
					if (npcIndex > 0 || markIndex > 0) {
						if (npcIndex > 0) {
							short profileIndex = layerTiles[1][npcIndex - 1];
							Unit unit;
							if ((canvas.cellInfo[profileIndex] >> 4 & 0x3f) < 50) {
								unit = new Unit(this, 0, 0);
							} else {
								unit = new MapNpc(this, 0, 0);
							}
							unit.init(col, row, profileIndex, markIndex, 2);
							activeSprites.addElement(unit);
							addSortedSprite(unit, visibleSprites);
						}
						if (markIndex > 0) {
							Unit mark;
							(mark = new Unit(this, 0, 0)).init(col, row, -1, markIndex, 3);
							activeSprites.addElement(mark);
						}
					}
				}
			}
		} else {
			// A restored map goes straight to phase 3, which builds the mini map and enters phase
			// 4.
			counterOp(0, 3, true);
		}
		activeSprites.size();
		freshStart = true;
		stepCount = -1;
		// When the map appears in several chapters, the last chapter searched wins.
		for (int chapter = 0; chapter < GameCanvas.chapterMaps.length; chapter++) {
			for (int index = 0; index < GameCanvas.chapterMaps[chapter].length; index++) {
				if (GameCanvas.chapterMaps[chapter][index] == counterOp(2, 0, false)) {
					stepCount = (chapter << 16) + index;
					break;
				}
			}
		}
		popupText = null;
		return true;
	}

	/**
	 * Restarts the current map when the player falls in a run mode other than 0: health is
	 * refilled and the map is entered again at the player's cell.
	 */
	public final void exitMap() {
		player.changeStat(player.values[8], 2, true);
		pendingEvents.removeAllElements();
		// The player's cell is passed on, so the reload keeps the player in place while the map's
		// units are spawned again.
		if (loadMap(counterOp(2, 0, false), player.attrs[0], player.attrs[1], player.attrs[8])) {
			scrollCamera(player.state[0], player.state[1], false, true, player.facing == 0 ? 1 : 2);
			updateCamera(true);
			overlaySprites.removeAllElements();
			dirtyFlags = 3;
			player.refresh();
		}
	}

	/**
	 * Moves a unit one pixel at a time for up to steps pixels and returns the unit if a tile stops
	 * it, otherwise null. No unit is passed to isPassableFor, so any tile with quarter flags
	 * counts as solid.
	 */
	public final Unit slide(Unit unit, int steps, int direction) {
		Unit blocked = null;
		int free = 1;
		switch (direction) {
			case 0:
				{
					int left = (unit.state[0] - unit.width / 2) / tileSize[0];
					int right = (unit.state[0] + unit.width / 2 - 1) / tileSize[0];
					for (int step = 1; step <= steps; step++) {
						int row = (unit.state[1] + tileSize[1] / 2 - 1 + 1) / tileSize[1];
						for (int col = left; col <= right; col++) {
							// Moving down is not stopped when the cell of the same column in the
							// unit's current row blocks outright; after the first stop no further
							// pixels are moved.
							if (!isPassableFor(col, row, null)
									&& !isBlockedCell(col, (unit.state[1] + tileSize[1] / 2 - 1) / tileSize[1])) {
								free = 0;
								break;
							}
						}
						if (free != 0) {
							unit.setPosition(unit.state[0], (short) (unit.state[1] + 1));
						}
					}
					if (free == 0) {
						blocked = unit;
					}
					break;
				}
			case 1:
				{
					int top = (unit.state[1] - unit.height + tileSize[1] / 2) / tileSize[1];
					int bottom = (unit.state[1] + tileSize[1] / 2 - 1) / tileSize[1];
					for (int step = 1; step <= steps; step++) {
						int col = (unit.state[0] + unit.width / 2 - 1 + 1) / tileSize[1];
						for (int row = top; row <= bottom; row++) {
							if (!isPassableFor(col, row, null)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							blocked = unit;
							break;
						}
						unit.setPosition((short) (unit.state[0] + 1), unit.state[1]);
					}
					if (free == 0) {
						blocked = unit;
					}
					break;
				}
			case 2:
				{
					int left = (unit.state[0] - unit.width / 2) / tileSize[0];
					int right = (unit.state[0] + unit.width / 2 - 1) / tileSize[0];
					for (int step = 1; step <= steps; step++) {
						int row = (unit.state[1] - tileSize[1] / 2 - 1) / tileSize[1];
						for (int col = left; col <= right; col++) {
							// Moving up ignores tiles that block outright; only other impassable
							// tiles stop the unit.
							if (!isPassableFor(col, row, null) && !isBlockedCell(col, row)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							break;
						}
						unit.setPosition(unit.state[0], (short) (unit.state[1] - 1));
					}
					if (free == 0) {
						blocked = unit;
					}
					break;
				}
			case 3:
				{
					int top = (unit.state[1] - unit.height + tileSize[1] / 2) / tileSize[1];
					int bottom = (unit.state[1] + tileSize[1] / 2 - 1) / tileSize[1];
					for (int step = 1; step <= steps; step++) {
						int col = (unit.state[0] - unit.width / 2 + tileSize[1] - 1) / tileSize[1] - 1;
						for (int row = top; row <= bottom; row++) {
							if (!isPassableFor(col, row, null)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							blocked = unit;
							break;
						}
						unit.setPosition((short) (unit.state[0] - 1), unit.state[1]);
					}
					if (free == 0) {
						blocked = unit;
					}
					break;
				}
			default:
				break;
		}
		return blocked;
	}

	/**
	 * Checks the row or column the leading edge of the unit enters. With move set, the unit
	 * advances one pixel per passing step; without it, the cell at distance step is only probed.
	 * Returns the unit when a tile blocks, otherwise null.
	 */
	private Unit tryMove(Unit unit, int steps, int direction, boolean move) {
		Unit blocked = null;
		int free = 1;
		switch (direction) {
			case 0:
				{
					int left = (unit.state[0] - unit.width / 2) / tileSize[0];
					int right = (unit.state[0] + unit.width / 2 - 1) / tileSize[0];
					for (int step = 1; step <= steps; step++) {
						int row;
						if (move) {
							row = (unit.state[1] + 1 + unit.height / 2 - 1) / tileSize[1];
						} else {
							row = (unit.state[1] + step + unit.height / 2 - 1) / tileSize[1];
						}
						for (int col = left; col <= right; col++) {
							if (!isPassableFor(col, row, unit)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							blocked = unit;
							break;
						}
						if (move) {
							unit.setPosition(unit.state[0], (short) (unit.state[1] + 1));
						}
					}
					break;
				}
			case 1:
				{
					int top = (unit.state[1] - unit.height / 2) / tileSize[1];
					int bottom = (unit.state[1] + unit.height / 2 - 1) / tileSize[1];
					for (int step = 1; step <= steps; step++) {
						int col;
						if (move) {
							col = (unit.state[0] + 1 + unit.width / 2 - 1) / tileSize[1];
						} else {
							col = (unit.state[0] + step + unit.width / 2 - 1) / tileSize[1];
						}
						for (int row = top; row <= bottom; row++) {
							if (!isPassableFor(col, row, unit)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							blocked = unit;
							break;
						}
						if (move) {
							unit.setPosition((short) (unit.state[0] + 1), unit.state[1]);
						}
					}
					break;
				}
			case 2:
				{
					int left = (unit.state[0] - unit.width / 2) / tileSize[0];
					int right = (unit.state[0] + unit.width / 2 - 1) / tileSize[0];
					for (int step = 1; step <= steps; step++) {
						int row;
						if (move) {
							row = (unit.state[1] - 1 - unit.height / 2) / tileSize[1];
						} else {
							row = (unit.state[1] - step - unit.height / 2) / tileSize[1];
						}
						for (int col = left; col <= right; col++) {
							if (!isPassableFor(col, row, unit)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							blocked = unit;
							break;
						}
						if (move) {
							unit.setPosition(unit.state[0], (short) (unit.state[1] - 1));
						}
					}
					break;
				}
			case 3:
				{
					int top = (unit.state[1] - unit.height / 2) / tileSize[1];
					int bottom = (unit.state[1] + unit.height / 2 - 1) / tileSize[1];
					for (int step = 1; step <= steps; step++) {
						int col;
						if (move) {
							// Left moves add one tile width before dividing and subtract a column
							// after, so the division never sees a negative value near column 0.
							col = (unit.state[0] - 1 - unit.width / 2 + tileSize[0]) / tileSize[1] - 1;
						} else {
							col = (unit.state[0] - step - unit.width / 2 + tileSize[0]) / tileSize[1] - 1;
						}
						for (int row = top; row <= bottom; row++) {
							if (!isPassableFor(col, row, unit)) {
								free = 0;
								break;
							}
						}
						if (free == 0) {
							blocked = unit;
							break;
						}
						if (move) {
							unit.setPosition((short) (unit.state[0] - 1), unit.state[1]);
						}
					}
					break;
				}
			default:
				break;
		}
		return blocked;
	}

	/**
	 * Looks at the tile in front of a unit. The player picks up items there and touches event
	 * sprites; other units hit the player. Without a hit the unit moves distance pixels, and a
	 * blocked player tries to slip sideways. Returns the touched or blocking unit, or null.
	 */
	public final Unit findUnitAt(Unit unit, int distance, boolean unused) {
		int halfW = tileSize[0] >> 1;
		int halfH = tileSize[1] >> 1;
		short[] ahead = offsetPosition(unit.state[0], unit.state[1], distance, unit.attrs[8]);
		short[] cell = locate(ahead[0], ahead[1], null, false);
		// The probe box is one tile, centred on the point that locate returns for the spot
		// distance pixels ahead.
		short[] box = {(short) (cell[0] - halfW), (short) (cell[1] - halfH), (short) (cell[0] + halfW), (short) (cell[1] + halfH)};
		Unit hit;
		findHit: {
			if (unit == player) {
				// the player picks up items and touches event sprites in front of it
				for (int i = 0; i < effectSlots.length; i++) {
					if (effectSlots[i].state[5] != -1 && effectSlots[i].intersects(box)) {
						int itemId = effectSlots[i].attrs[5];
						// Item ids are stored as signed bytes; -56 becomes item 200.
						if (effectSlots[i].attrs[5] < 0) {
							itemId = effectSlots[i].attrs[5] + 256;
						}
						if (player.acquireSlot(itemId, effectSlots[i].quality) != -1) {
							String[] name = {""};
							player.queryAttribute(itemId, 0, name);
							messageBox.show(new StringBuffer().append(GameCanvas.getLabel(GameCanvas.labels[19], 8)).append(name[0]).toString());
							effectSlots[i].clear();
						} else {
							// A full inventory leaves the item in place, marks it inactive and
							// shows a message.
							effectSlots[i].active = false;
							messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 8));
						}
					}
				}
				for (int i = 0; i < activeSprites.size(); i++) {
					Unit other;
					// Only frameless sprites carrying flag 4 react to touch; the touch event is
					// queued and the scene switches to event phase 14.
					if ((other = (Unit) activeSprites.elementAt(i)) != unit && other.intersects(box) && other.frames == null && other.hasFlag(4)) {
						MapEvent event = new MapEvent(other.attrs[7], 4, entityState(-1, other.attrs[7], 0, false), other);
						pendingEvents.addElement(event);
						counterOp(0, 14, true);
						hit = other;
						break findHit;
					}
				}
				hit = null;
			} else if (player.intersects(box)) {
				hit = player;
			} else {
				hit = null;
			}
		}
		if (hit != null) {
			return hit;
		}
		Unit blocked = tryMove(unit, distance, unit.attrs[8], true);
		if (unit != player) {
			return blocked;
		}
		if (blocked == null) {
			return blocked;
		}
		byte facing = unit.attrs[8];
		int[] side = {(facing + 1) % 4};
		// Facings 0 and 2 choose the side from facing; the other facings try the next
		// direction clockwise.
		switch (facing) {
			case 0:
				if (unit.facing != 0) {
					side[0] = 3;
					break;
				}
				side[0] = 1;
				break;
			case 2:
				if (unit.facing == 0) {
					side[0] = 3;
					break;
				}
				side[0] = 1;
				break;
			default:
				break;
		}
		// The first call only probes with a reach of almost one tile; if a gap exists, the second
		// call moves toward it by distance pixels.
		if (trySidestep(unit, tileSize[0] - 1, facing, false, side)) {
			trySidestep(unit, distance, facing, true, side);
		}
		switch (facing) {
			case 0:
			case 2:
				box[1]++;
				box[3]++;
				break;
			case 1:
			case 3:
				box[0]--;
				box[2]--;
				break;
			default:
				break;
		}
		unit.attrs[8] = facing;
		return blocked;
	}

	/**
	 * Shifts the unit sideways in direction side[0] until the way forward clears. Probe mode
	 * restores the start position and may switch side[0] to the opposite direction, so the moving
	 * call that follows uses the side that worked. Move mode steps one pixel sideways and one
	 * forward and gives up after the first side.
	 */
	private boolean trySidestep(Unit unit, int range, int facing, boolean move, int[] side) {
		short startX = unit.state[0];
		short startY = unit.state[1];
		// In probe mode each sideways call moves step pixels, so the offsets grow 1, 3, 6 and so
		// on until range or a wall is reached.
		for (int step = 1; step <= range && tryMove(unit, move ? 1 : step, side[0], true) == null; step++) {
			if (tryMove(unit, move ? 1 : step, facing, move) == null) {
				if (!move) {
					unit.setPosition(startX, startY);
				}
				return true;
			}
		}
		if (move) {
			return true;
		}
		unit.setPosition(startX, startY);
		side[0] = (side[0] + 2) % 4;
		for (int step = 1; step <= range && tryMove(unit, move ? 1 : step, side[0], true) == null; step++) {
			if (tryMove(unit, move ? 1 : step, facing, move) == null) {
				if (!move) {
					unit.setPosition(startX, startY);
				}
				return true;
			}
		}
		if (!move) {
			unit.setPosition(startX, startY);
		}
		return false;
	}

	/**
	 * Passability for a point with no unit, so tiles with quarter flags count as blocked.
	 */
	public final boolean isPassable(int col, int row) {
		return isPassableFor(col, row, (Unit) null);
	}

	/**
	 * Out-of-map and outright-blocking cells are closed, empty tiles and tiles without quarter
	 * flags are open. For a unit, its box shifted one pixel toward its facing is tested against
	 * each flagged quarter, inset by 2 pixels; all four flags close the cell.
	 */
	private boolean isPassableFor(int col, int row, Unit unit) {
		boolean passable = false;
		if (col >= 0 && row >= 0 && col < viewState[10] && row < viewState[11]) {
			if (isBlockedCell(col, row)) {
				return false;
			}
			int tile;
			// The field is doubled, so field 0 is an empty cell and field n reads tileFlags[2n -
			// 1].
			if ((tile = (cellData[row][col] >> tileData[1] & tileMasks[0]) << 1) < 2) {
				return true;
			}
			if ((tileFlags[tile - 1] & 0xf) == 0) {
				return true;
			}
			if (unit != null) {
				if ((tileFlags[tile - 1] & 0xf) == 15) {
					return false;
				}
				// the low four flag bits block the tile's quarters one by one
				byte halfW = (byte) (tileSize[0] >> 1);
				byte halfH = (byte) (tileSize[1] >> 1);
				byte[][] corners = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
				short[] box = {(short) (unit.state[0] - halfW), (short) (unit.state[1] - halfH), (short) (unit.state[0] + halfW - 1),
						(short) (unit.state[1] + halfH - 1)};
				switch (unit.attrs[8]) {
					case 0:
						box[1]++;
						box[3]++;
						break;
					case 1:
						box[0]++;
						box[2]++;
						break;
					case 2:
						box[1]--;
						box[3]--;
						break;
					case 3:
						box[0]--;
						box[2]--;
						break;
					default:
						break;
				}
				for (int corner = 0; corner < 4; corner++) {
					if ((tileFlags[tile - 1] >> corner & 1) != 0) {
						short[] part;
						(part = new short[]{(short) (col * tileSize[0] + corners[corner][0] + 2), (short) (row * tileSize[1] + corners[corner][1] + 2),
								0, 0})[2] = (short) (part[0] + halfW - 4);
						part[3] = (short) (part[1] + halfH - 4);
						if (GameCanvas.intersects(box, part)) {
							return false;
						}
					}
				}
				passable = true;
			}
			return passable;
		}
		return false;
	}

	/**
	 * True only for a tile whose flag bits 14-15 equal 1; empty and out-of-map cells give false.
	 */
	private boolean isBlockedCell(int col, int row) {
		if (col >= 0 && row >= 0 && col < viewState[10] && row < viewState[11]) {
			int tile;
			if ((tile = (cellData[row][col] >> tileData[1] & tileMasks[0]) << 1) < 2) {
				return false;
			}
			if ((tileFlags[tile - 1] >> 14 & 3) == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Converts distance pixels along a direction into a screen offset using the projection steps
	 * in tileData scaled by tile height. The result is written into viewState[0..1], so callers
	 * must read it before the next helper call overwrites it.
	 */
	public final short[] offsetPosition(int x, int y, int distance, int direction) {
		int dx = distance * dirOffsetsB[direction][0];
		int dy = distance * dirOffsetsB[direction][1];
		int offsetX = dx * tileData[6] / tileData[11] + dy * tileData[9] / tileData[11];
		int offsetY = dy * tileData[8] / tileData[11] + -dx * tileData[7] / tileData[11];
		viewState[0] = (short) (x + offsetX);
		viewState[1] = (short) (y + offsetY);
		return viewState;
	}

	/**
	 * Projects a cell to the pixel centre of its tile; columns count from the right edge on the y
	 * axis. With steps 24, 0, 24, 0 and 24 pixel tiles, cell (2, 3) maps to (60, 84).
	 */
	public final short[] cellToScreen(int col, int row, short[] out) {
		if (out == null) {
			out = viewState;
		}
		out[0] = (short) (tileData[6] * col + tileData[9] * row);
		out[1] = (short) (tileData[8] * row + tileData[7] * (viewState[10] - col - 1));
		if (tileData[0] == 5) {
			out[0] += tileData[10] >> 1;
		}
		out[0] += tileData[10] >> 1;
		out[1] += tileData[11] >> 1;
		return out;
	}

	/**
	 * Inverse of cellToScreen: with toCell set it yields cell indices and -1 for a negative
	 * result; otherwise the sums are multiplied by the tile size. With the steps from the
	 * cellToScreen example, point (60, 84) gives column 2 and row 3.
	 */
	public final short[] locate(int x, int y, short[] unused, boolean toCell) {
		int row = tileData[7] * x + tileData[6] * y - this.viewState[10] * tileData[7] * tileData[6];
		if (!toCell) {
			row *= tileSize[1];
		}
		if (row < 0 && toCell) {
			this.viewState[1] = -1;
		} else {
			this.viewState[1] = (short) (row / (tileData[7] * tileData[9] + tileData[6] * tileData[8]));
		}
		if (tileData[0] == 5) {
			x -= tileData[10] >> 1;
		}
		int col = tileData[8] * x - tileData[9] * y + tileData[9] * tileData[7] * this.viewState[10];
		if (!toCell) {
			col *= tileSize[0];
		}
		if (col < 0 && toCell) {
			this.viewState[0] = -1;
		} else {
			this.viewState[0] = (short) (col / (tileData[6] * tileData[8] + tileData[9] * tileData[7]));
		}
		return this.viewState;
	}

	/**
	 * Computes the camera target in viewState[14..15] that puts x at the centre (anchor 0), at
	 * three quarters (1) or at one quarter (2) of the view width, and y at the middle, clamped to
	 * the map edges. Returns false when nothing moved and force is off; otherwise it refreshes the
	 * visible cell range.
	 */
	public final boolean scrollCamera(int x, int y, boolean fromCell, boolean force, int anchor) {
		if (fromCell) {
			cellToScreen(x, y, this.viewState);
			x = this.viewState[0];
			y = this.viewState[1];
		}
		short oldX = this.viewState[14];
		short oldY = this.viewState[15];
		if (viewBounds[2] < GameCanvas.screenWidth) {
			this.viewState[14] = 0;
		} else {
			switch (anchor) {
				case 0:
					// With a 240 pixel view and x 500, anchor 0 gives 120 - 500 = -380; a 1000
					// pixel wide map keeps it, because 240 + 380 does not exceed 1000.
					this.viewState[14] = (short) (((viewBounds[2] + viewBounds[0]) >> 1) - x);
					break;
				case 1:
					this.viewState[14] = (short) ((viewBounds[2] + viewBounds[0]) * 3 / 4 - x);
					break;
				case 2:
					this.viewState[14] = (short) (((viewBounds[2] + viewBounds[0]) >> 2) - x);
					break;
				default:
					break;
			}
			if (this.viewState[14] > viewBounds[0]) {
				this.viewState[14] = viewBounds[0];
			}
			if (viewBounds[2] - this.viewState[14] > this.viewState[8]) {
				this.viewState[14] = (short) (viewBounds[2] - this.viewState[8]);
			}
		}
		if (viewBounds[3] < GameCanvas.screenHeight) {
			this.viewState[15] = 0;
		} else {
			this.viewState[15] = (short) (((viewBounds[3] + viewBounds[1]) >> 1) - y);
			if (this.viewState[15] > viewBounds[1]) {
				this.viewState[15] = viewBounds[1];
			}
			if (viewBounds[3] - this.viewState[15] > this.viewState[9]) {
				this.viewState[15] = (short) (viewBounds[3] - this.viewState[9]);
			}
		}
		if (!force && oldX == this.viewState[14] && oldY == this.viewState[15]) {
			this.viewState[12] = (short) x;
			this.viewState[13] = (short) y;
			return false;
		}
		// Only projections 0 and 1 narrow the visible range to the cells on screen; the others
		// draw the whole map.
		if (tileData[0] < 2) {
			this.viewState[2] = (short) ((viewBounds[0] - this.viewState[14]) / tileData[10]);
			this.viewState[4] = (short) ((viewBounds[2] - this.viewState[14] + tileData[10] - 1) / tileData[10]);
			this.viewState[3] = (short) ((viewBounds[1] - this.viewState[15]) / tileData[11]);
			this.viewState[5] = (short) ((viewBounds[3] - this.viewState[15] + tileData[11] - 1) / tileData[11]);
			if (this.viewState[2] < 0) {
				this.viewState[2] = 0;
			}
			if (this.viewState[3] < 0) {
				this.viewState[3] = 0;
			}
			if (this.viewState[5] > this.viewState[11]) {
				this.viewState[5] = this.viewState[11];
			}
			if (this.viewState[4] > this.viewState[10]) {
				this.viewState[4] = this.viewState[10];
			}
		} else {
			this.viewState[3] = 0;
			this.viewState[2] = 0;
			this.viewState[4] = this.viewState[10];
			this.viewState[5] = this.viewState[11];
		}
		this.viewState[12] = (short) x;
		this.viewState[13] = (short) y;
		dirtyFlags |= 5;
		return true;
	}

	/**
	 * Snap copies the target offset at once. Otherwise the camera moves toward it by the player's
	 * move range, doubled while more than two tiles away, and never passes the target: speed 4
	 * with 24 pixel tiles moves 8 for a gap of 60 and 3 for a gap of 3.
	 */
	public final void updateCamera(boolean snap) {
		if (snap) {
			viewState[6] = viewState[14];
			viewState[7] = viewState[15];
			return;
		}
		int speed = player.getMoveRange();
		int fastSpeed = player.getMoveRange() << 1;
		short targetX;
		if ((targetX = viewState[14]) > viewState[6]) {
			if (targetX - viewState[6] > tileSize[0] << 1) {
				viewState[6] += fastSpeed;
			} else if (speed > targetX - viewState[6]) {
				viewState[6] += targetX - viewState[6];
			} else {
				viewState[6] += speed;
			}
		} else if (targetX < viewState[6]) {
			if (targetX - viewState[6] < -tileSize[0] << 1) {
				viewState[6] -= fastSpeed;
			} else if (speed > viewState[6] - targetX) {
				viewState[6] -= viewState[6] - targetX;
			} else {
				viewState[6] -= speed;
			}
		}
		short targetY;
		if ((targetY = viewState[15]) > viewState[7]) {
			if (targetY - viewState[7] > tileSize[1] << 1) {
				viewState[7] += fastSpeed;
			} else if (speed > targetY - viewState[7]) {
				viewState[7] += targetY - viewState[7];
			} else {
				viewState[7] += speed;
			}
		} else if (targetY < viewState[7]) {
			if (targetY - viewState[7] < -tileSize[1] << 1) {
				viewState[7] -= fastSpeed;
			} else if (speed > viewState[7] - targetY) {
				viewState[7] -= viewState[7] - targetY;
			} else {
				viewState[7] -= speed;
			}
		}
		dirtyFlags = 7;
	}

	/**
	 * Inserts a unit into a list sorted by ascending sortKey, skipping units outside viewBounds
	 * unless their kind is 62 or 63. A key equal to the first element goes in front of it; one
	 * equal to a middle element goes after it; keys at or above the last are appended. Returns
	 * false only for a skipped unit.
	 */
	public final boolean addSortedSprite(Unit unit, Vector list) {
		if (unit.kind != 62 && unit.kind != 63 && !unit.collidesWith(viewBounds)) {
			return false;
		}
		if (list.size() == 0) {
			list.addElement(unit);
		} else {
			// binary search on the depth key
			int key = unit.sortKey(tileData[0]);
			int low = 0;
			int high = list.size() - 1;
			int mid = (low + high) / 2;
			if (key <= ((Unit) list.elementAt(0)).sortKey(tileData[0])) {
				list.insertElementAt(unit, 0);
			} else {
				if (key < ((Unit) list.elementAt(high)).sortKey(tileData[0])) {
					while (high - low > 1) {
						int midKey = ((Unit) list.elementAt(mid)).sortKey(tileData[0]);
						if (key == midKey) {
							low = mid;
							break;
						}
						if (key > midKey) {
							low = mid;
						} else {
							high = mid;
						}
						mid = (low + high) / 2;
					}
					list.insertElementAt(unit, low + 1);
					return true;
				}
				list.insertElementAt(unit, high + 1);
			}
		}
		return true;
	}

	/**
	 * Queued mode pushes an event of this type for entity 0 and switches to phase 14. Immediate
	 * mode replaces the entity tables with the global script and labels and runs it with the
	 * condition from slot 1. Types 0 and 1 also move setup to its next subPhase.
	 */
	private void startEvent(int type, boolean queued) {
		int condition = counterOp(1, 0, false);
		if (queued) {
			if (entityScripts != null) {
				MapEvent event = new MapEvent(0, type, entityState(-1, 0, 0, false), null);
				pendingEvents.addElement(event);
				counterOp(0, 14, true);
			}
		} else {
			entityTexts = new String[1][];
			entityScripts = new int[1][];
			entityTexts[0] = GameCanvas.labels;
			entityScripts[0] = canvas.globalScript;
			runEvent(new MapEvent(0, type, condition, null));
		}
		if (type == 0 || type == 1) {
			subPhase++;
		}
	}

	/**
	 * Loads the menu panel and map rows with progress updates, then hands control to the canvas
	 * state 100; this must run before the first update of a new game.
	 */
	public final void loadResources() {
		player.resetControl();
		this.canvas.setProgress(2);
		this.canvas.attachScene(this);
		this.canvas.setProgress(20);
		this.canvas.loadData(7, this.canvas.menuData, false);
		this.canvas.setProgress(50);
		menu.releaseAssets();
		this.canvas.loadData(0, this.canvas.mapRows, true);
		this.canvas.setProgress(70);
		this.canvas.choiceState = 0;
		this.canvas.setState((byte) 100);
		NpcRunner.current = -1;
		this.canvas.setProgress(-1);
	}

	/**
	 * Handles a frame while a key prompt is open. Phases 4 and 6 check the menu keys, let the
	 * player move and recompute the allow flags: mode 0 waits for player.animDone, mode 1 for
	 * attrs[9] == 0, and mode 3 for canMove. Returns false only when a revive was spent.
	 */
	private boolean processInput(int unused, int phase) {
		switch (phase) {
			case 4:
			case 6:
				// Key 19 opens the menu in phase 7; key 0 spends a revive and switches to phase 9,
				// which makes the caller keep the prompt open.
				if (!canvas.isKeyDown(20)) {
					if (canvas.isKeyDown(19)) {
						dirtyFlags = 0;
						canvas.selection = 0;
						player.lockFlags();
						Hero.compactSlots();
						counterOp(0, 7, true);
						menu.cursor = -1;
						menu.messageLines = null;
						canvas.refresh();
					} else if (canvas.isKeyDown(0) && player.revives > 0) {
						player.revives--;
						menu.cursor = 0;
						player.lockFlags();
						counterOp(0, 9, true);
						return false;
					}
				}
				// The allow flags are recomputed only on frames where player.update returns false.
				if (!player.update(-1, skipInput)) {
					dirtyFlags |= 5;
					if (moveMode == 0) {
						allowA = player.animDone;
					} else {
						allowA = true;
					}
					if (moveMode == 1) {
						allowB = player.attrs[9] == 0;
					} else {
						allowB = true;
					}
					if (moveMode == 2) {
						allowC = false;
					} else {
						allowC = true;
					}
					if (moveMode == 3) {
						// In mode 3 effect sprites are updated until one returns true, then
						// canMove decides the confirmation.
						for (int i = 0; i < pendingSprites.size() && !((Unit) pendingSprites.elementAt(i)).update(-1); i++) {}
						confirmed = canMove;
						break;
					}
					confirmed = true;
					break;
				}
				return true;
			case 7:
				counters[3]++;
				menu.run(-1);
				break;
			case 8:
				menu.runMenu(-1);
				return true;
			default:
				break;
		}
		return true;
	}

	/**
	 * One frame of map logic. Setup runs through phases 0 to 4, with 6 as normal play, 7 and 8 as
	 * menus and 14 as scripted events. Returns true only while needsReload blocks the scene,
	 * otherwise false.
	 */
	final boolean update(int key) {
		if (needsReload) {
			waitingInput = true;
			return true;
		}
		// A dying player freezes updates until paint finishes the death animation and clears the
		// flag.
		if (player.dying) {
			return false;
		}
		// The frame counter also drives the tile animation frames in paint.
		counters[0]++;
		int phase = counterOp(0, 0, false);
		if (player.dying && busy) {
			dirtyFlags = 3;
			return false;
		}
		if (phase != 14 && phase != 7) {
			updateCamera(false);
		}
		if (phase != 14 && !inMenu) {
			if (buttonMask != 0) {
				int hintKey;
				// Outside phases 7 to 9 a required key is always polled; inside them only while a
				// prompt condition still fails.
				if ((phase != 7 && phase != 8 && phase != 9 || !allowB || !allowA || !allowC || !confirmed) && (hintKey = pollHintKey()) != -1) {
					buttonMask &= ~(1 << hintKey);
					if (moveMode != -1) {
						player.update(-1);
					}
					inMenu = true;
				}
			} else if (queuedRest) {
				MapEvent event = new MapEvent(0, 6, entityState(-1, 0, 0, false), null, false);
				pendingEvents.addElement(event);
				counterOp(0, 14, true);
				update(-1);
				return false;
			}
		}
		frame: {
			if (inMenu) {
				if (processInput(-1, phase) && allowB && allowA && allowC && confirmed) {
					if (buttonMask == 0) {
						popupText = null;
						moveMode = -1;
					}
					inMenu = false;
				}
				skipInput = false;
			} else {
				buildSnapshot: {
					switch (phase) {
						case 0:
							switch (subPhase) {
								case 0:
									// Runs the global type 0 script immediately; startEvent then
									// moves subPhase to 1, so stats load on the next update.
									startEvent(0, false);
									return false;
								case 1:
									{
										loadStats();
										canvas.openScreen(null, 3, null, false);
										player.initFlags();
										counterOp(0, 1, true);
										subPhase = 0;
										break;
									}
								default:
									break;
							}
							break frame;
						case 1:
							break;
						case 2:
							switch (subPhase) {
								case 0:
									// Queues the map-wide type 0 event, then the next update runs
									// the type 0 scripts of entities 1 onward.
									startEvent(0, true);
									this.spawnIndex = 1;
									return false;
								case 1:
									for (int index = this.spawnIndex; index < entityScripts.length; index++) {
										this.spawnIndex++;
										MapEvent event = new MapEvent(index, 0, entityState(-1, index, 0, false), null);
										pendingEvents.addElement(event);
										runEvent(event);
										// An event stopped on a command that needs frames stays
										// queued and phase 14 takes over to finish it.
										if (entityScripts[event.entity] != null && event.step != entityScripts[event.entity].length) {
											pendingEvents.addElement(event);
											counterOp(0, 14, true);
										}
									}
									if (entityScripts.length == this.spawnIndex) {
										subPhase++;
										this.spawnIndex = 0;
									}
									return false;
								case 2:
									{
										// Phase 1 then starts at once below, because the break
										// leaves only this switch.
										counterOp(0, 1, true);
										subPhase = 0;
										break;
									}
								default:
									break;
							}
							break;
						case 3:
							break buildSnapshot;
						case 4:
							mapLoading = false;
							switch (subPhase) {
								case 0:
									lastMapId = counterOp(2, 0, false);
									pendingEvents.removeAllElements();
									if (entityScripts.length > 1) {
										// Entity 0 is pushed last, so its type 12 script runs
										// before entity 1's.
										MapEvent first = new MapEvent(1, 12, entityState(-1, 1, 0, false), null);
										pendingEvents.addElement(first);
										MapEvent second = new MapEvent(0, 12, entityState(-1, 0, 0, false), null);
										pendingEvents.addElement(second);
										counterOp(0, 14, true);
									}
									subPhase++;
									return false;
								case 1:
									// If those scripts changed the map, the phase set by the new
									// map's load is left in place.
									if (lastMapId == counterOp(2, 0, false)) {
										counterOp(0, 6, true);
									}
									canvas.choiceState = 0;
									subPhase = 0;
									break;
								default:
									break;
							}
							Clock.adjust(11, -50000L);
							canvas.clearInput();
							break frame;
						case 5:
							return false;
						case 6:
							turnCount++;
							// Key 19 opens the menu unless key 20 is held at the same time.
							if (!canvas.isKeyDown(20) && canvas.isKeyDown(19)) {
								dirtyFlags = 0;
								canvas.selection = 0;
								player.lockFlags();
								Hero.compactSlots();
								counterOp(0, 7, true);
								menu.cursor = -1;
								menu.messageLines = null;
								canvas.refresh();
								return false;
							}
							// Units, effect sprites and item slots are updated only while
							// player.update returns false; the first one returning true ends the
							// frame's updates.
							if (!player.update(-1)) {
								dirtyFlags |= 5;
								player.update();
								messageBox.update();
								int unitKey = -1;
								for (int i = 0; i < activeSprites.size(); i++) {
									if (((Unit) activeSprites.elementAt(i)).update(unitKey)) {
										break frame;
									}
								}
								for (int i = 0; i < pendingSprites.size(); i++) {
									if (((Unit) pendingSprites.elementAt(i)).update(unitKey)) {
										break frame;
									}
								}
								int i;
								for (i = 0; i < pendingSprites.size(); i++) {
									if (((EffectSprite) pendingSprites.elementAt(i)).stage < 4 && !((Unit) pendingSprites.elementAt(i)).isFinished(true)) {
										player.overlayMode = true;
										break;
									}
								}
								// Overlay mode stays on while any effect sprite is before stage 4
								// and unfinished.
								if (i == pendingSprites.size()) {
									player.overlayMode = false;
								}
								for (int slot = 0; slot < effectSlots.length && !effectSlots[slot].update(unitKey); slot++) {}
								break frame;
							}
							return false;
						case 7:
							counters[3]++;
							menu.run(-1);
							break frame;
						case 8:
							menu.runMenu(-1);
							return false;
						case 14:
							{
								MapEvent event = null;
								if (pendingEvents.size() > 0) {
									(event = (MapEvent) pendingEvents.elementAt(pendingEvents.size() - 1)).advance();
								}
								// An empty stack returns to mainPhase, the phase active before
								// events took over.
								if (event == null) {
									busy = false;
									waitingInput = true;
									counterOp(0, mainPhase, true);
									GameCanvas.mapReady = true;
									break frame;
								}
								if (event.phase != 0) {
									canvas.clearInput();
								}
								switch (event.phase) {
									case 0:
										{
											runEvent(event);
											break frame;
										}
									case 1:
										{
											// Dialog kind 1 clears actionTaken, so a pending skip
											// is dropped.
											if (event.args[4] == 1) {
												actionTaken = false;
											}
											waitingInput = false;
											String[] lines;
											int length = (lines = GameCanvas.splitLines(entityTexts[event.entity][event.args[3]])).length;
											char first = lines[event.args[5]].charAt(0);
											int hasSide = 0;
											int targetId = -1;
											// dialog lines look like "@side@^target^speaker:text"
											if (event.args[4] == 4) {
												if (first == '@') {
													hasSide = 1;
													lines[event.args[5]] = lines[event.args[5]].substring(1);
													int indexOf = lines[event.args[5]].indexOf("@");
													int parseInt = Integer.parseInt(lines[event.args[5]].substring(0, indexOf));
													canvas.portraitLeft = parseInt == 0;
													lines[event.args[5]] = lines[event.args[5]].substring(indexOf + 1);
												}
												if (hasSide == 0 && first == '^') {
													lines[event.args[5]] = lines[event.args[5]].substring(1);
													int indexOf = lines[event.args[5]].indexOf("^");
													targetId = Integer.parseInt(lines[event.args[5]].substring(0, indexOf));
													lines[event.args[5]] = lines[event.args[5]].substring(indexOf + 1);
												} else {
													if (hasSide != 0 && lines[event.args[5]].charAt(0) == '^') {
														lines[event.args[5]] = lines[event.args[5]].substring(1);
														int indexOf = lines[event.args[5]].indexOf("^");
														targetId = Integer.parseInt(lines[event.args[5]].substring(0, indexOf));
														lines[event.args[5]] = lines[event.args[5]].substring(indexOf + 1);
													}
												}
												int indexOf = lines[event.args[5]].indexOf(":");
												speakerName = lines[event.args[5]].substring(0, indexOf);
												lines[event.args[5]] = lines[event.args[5]].substring(indexOf + 1);
												String speaker = speakerName;
												int speakerIndex = -1;
												// Four fixed speaker names map to indices 0 to 3;
												// only index 0 puts the portrait on the left.
												if (speaker.equals("\u73c0\u5c14")) {
													speakerIndex = 0;
												} else if (speaker.equals("\u7f57\u4e9a")) {
													speakerIndex = 1;
												} else if (speaker.equals("\u8a79\u59c6\u65af")) {
													speakerIndex = 2;
												} else if (speaker.equals("\u8d39\u820d\u5c14")) {
													speakerIndex = 3;
												}
												canvas.portraitLeft = speakerIndex == 0;
											} else {
												speakerName = null;
											}
											// With a target id and a nonzero args[0], the camera
											// first pans to that unit, or to the player for id 0,
											// at 16 pixels per frame; panCamera zeroes args[0] on
											// arrival, so the line is shown on the next pass.
											if (event.args[0] != 0 && targetId != -1) {
												short targetX = -1;
												short targetY = -1;
												if (targetId != 0) {
													for (int i = 0; i < activeSprites.size(); i++) {
														Unit unit;
														if ((unit = (Unit) activeSprites.elementAt(i)).attrs[7] == targetId) {
															targetX = unit.state[0];
															targetY = unit.state[1];
															break;
														}
													}
												} else {
													targetX = player.state[0];
													targetY = player.state[1];
												}
												event.args[0] = 16;
												event.args[1] = targetX;
												event.args[2] = targetY;
												canvas.dialogState = null;
												event.phase = 5;
												waitingInput = true;
												break frame;
											}
											// A set actionTaken skips to the last line after
											// panning to the player.
											if (actionTaken) {
												if (event.args[5] != length - 1) {
													short targetX = player.state[0];
													short targetY = player.state[1];
													event.args[0] = 16;
													event.args[1] = targetX;
													event.args[2] = targetY;
													event.phase = 5;
													canvas.dialogState = null;
													waitingInput = true;
													event.args[5] = length - 1;
													break frame;
												}
											} else if (!event.shown) {
												// Each line takes two passes: the first shows it,
												// the next moves on to the following line.
												event.shown = true;
												if (event.args[5] + 1 >= length) {
													waitingInput = true;
												}
												canvas.dialogPortrait = null;
												canvas.showDialog(lines[event.args[5]], null, event.args[4], 0);
												break frame;
											}
											event.args[5]++;
											// Re-arms the pan speed for the next line's target.
											event.args[0] = 16;
											event.shown = false;
											if (event.args[5] >= length) {
												event.phase = 0;
												event.step++;
											}
											break frame;
										}
									case 2:
										if (canvas.choiceState == 0) {
											canvas.showChoice(entityTexts[event.entity][event.args[0]], 5);
											break frame;
										}
										// A confirmed choice queues a type 9 event, any other
										// answer a type 10 event.
										if (canvas.choiceState == 1) {
											MapEvent next = new MapEvent(event.entity, 9, entityState(-1, event.entity, 0, false), event.owner);
											pendingEvents.addElement(next);
										} else {
											MapEvent next = new MapEvent(event.entity, 10, entityState(-1, event.entity, 0, false), event.owner);
											pendingEvents.addElement(next);
										}
										event.phase = 0;
										event.step++;
										break frame;
									case 3:
										if (canvas.choiceState == 0) {
											canvas.inputValue = 0;
											canvas.showInput(entityTexts[event.entity][event.args[0]], 1);
											break frame;
										}
										if (canvas.choiceState == 1) {
											// The entered number shifts the condition: state 1 and
											// input 2 give condition 4; a cancelled input queues
											// nothing.
											MapEvent next = new MapEvent(event.entity, 11, entityState(-1, event.entity, 0, false) + 1 + canvas.inputValue, event.owner);
											pendingEvents.addElement(next);
										}
										event.phase = 0;
										event.step++;
										break frame;
									case 4:
										panCamera(event, true);
										break frame;
									case 5:
										panCamera(event, false);
										break frame;
									// All walkers step each frame; the word ends once the target
									// list is empty.
									case 6:
										for (int i = event.targets.size() - 1; i >= 0; i--) {
											((Unit) event.targets.elementAt(i)).walkPath(event, true);
										}
										if (event.targets.size() == 0) {
											event.targets.removeAllElements();
											event.phase = 0;
											event.step++;
										}
										break frame;
									case 7:
										for (int i = 0; i < event.targets.size(); i++) {
											Unit unit;
											(unit = (Unit) event.targets.elementAt(i)).state[9]++;
											unit.state[3]++;
										}
										for (int i = event.targets.size() - 1; i >= 0; i--) {
											Unit unit;
											// Units whose action ran past its last frame leave the
											// list; kind 62 and action 3 hold their last frame,
											// others return to their idle action.
											if ((unit = (Unit) event.targets.elementAt(i)).state[9] >= unit.frames[unit.state[5]].length) {
												if (unit.kind == 62) {
													unit.state[9] = (short) unit.frames[unit.state[5]].length;
												} else {
													if (unit.state[5] == 3) {
														unit.state[9] = (short) unit.frames[unit.state[5]].length;
													} else {
														unit.setAction(unit.attrs[8], 0);
													}
												}
												event.targets.removeElement(unit);
											}
										}
										if (event.targets.size() == 0) {
											event.targets.removeAllElements();
											event.phase = 0;
											event.step++;
										}
										break frame;
									case 8:
										{
											short profileIndex = layerTiles[1][event.args[0]];
											short[][] frames = canvas.animFrames[profileIndex];
											// Each animation frame stays for two updates; a
											// 3-frame animation with args[2] of 2 ends after 12
											// updates.
											if (talkFrameIndex / 2 < frames[event.args[1]].length) {
												talkFrame = frames[event.args[1]];
												talkFrameIndex++;
											}
											if (talkFrameIndex / 2 >= frames[event.args[1]].length) {
												event.args[3]++;
												talkFrameIndex = 0;
												talkFrame = null;
											}
											if (event.args[3] == event.args[2]) {
												event.phase = 0;
												event.step++;
											}
											break frame;
										}
									case 9:
										// With fadeMaxTop 64 the forward fade gives bars of 64,
										// 51, 38, 25, 12 and 0; the reverse fade runs the same
										// values backwards.
										if (fadeReverse) {
											fadeTop = (5 - fadeStep) * fadeMaxTop / 5;
											fadeBottom = (5 - fadeStep) * fadeMaxBottom / 5;
										} else {
											fadeTop = fadeStep * fadeMaxTop / 5;
											fadeBottom = fadeStep * fadeMaxBottom / 5;
										}
										if (fadeStep-- == 0) {
											event.phase = 0;
											event.step++;
										}
										break frame;
									case 10:
										{
											boolean gotKey = false;
											int hintKey;
											// Waits for one of the required keys, removes it from
											// the set and continues in phase 11.
											if (buttonMask != 0 && (hintKey = pollHintKey()) != -1) {
												gotKey = true;
												buttonMask &= ~(1 << hintKey);
												skipInput = true;
												event.phase = 11;
											}
											if (gotKey) {
												break;
											}
											break frame;
										}
									case 11:
										break;
									default:
										break frame;
								}
								// Once every required key was pressed the script word completes;
								// otherwise phase 10 waits for the next key.
								if (processInput(-1, mainPhase) && allowB && allowA && allowC && confirmed) {
									if (buttonMask == 0) {
										popupText = null;
										counterOp(0, 14, true);
										moveMode = -1;
										event.phase = 0;
										event.step++;
										canvas.refresh();
									} else {
										event.phase = 10;
									}
								}
								skipInput = false;
								break frame;
							}
						default:
							break frame;
					}
					switch (subPhase) {
						case 0:
							startEvent(1, true);
							this.scanIndex = 0;
							return false;
						case 1:
							{
								// Each sprite's applySkill(1) runs until one returns true; a
								// queued event pauses the scan after one sprite so the event can
								// run first.
								int index = this.scanIndex;
								while (index < activeSprites.size()) {
									if (((Unit) activeSprites.elementAt(index)).applySkill(1)) {
										this.scanIndex = activeSprites.size();
										break;
									}
									if (pendingEvents.size() > 0) {
										this.scanIndex++;
										break;
									}
									index++;
									this.scanIndex++;
								}
								if (this.scanIndex == activeSprites.size()) {
									subPhase++;
									this.spawnIndex = 1;
								}
								return false;
							}
						case 2:
							{
								int index = this.spawnIndex;
								// Entities without a unit on the map receive a type 1 event for
								// their scripts.
								while (index < entityScripts.length) {
									int missing = 0;
									for (int idx = 0; idx < activeSprites.size() && index != ((Unit) activeSprites.elementAt(idx)).attrs[7]; idx++) {
										missing++;
									}
									if (missing == activeSprites.size()) {
										MapEvent event = new MapEvent(index, 1, entityState(-1, index, 0, false), null);
										pendingEvents.addElement(event);
										runEvent(event);
										if (entityScripts[event.entity] != null && event.step != entityScripts[event.entity].length) {
											pendingEvents.addElement(event);
											counterOp(0, 14, true);
										}
									}
									index++;
									this.spawnIndex++;
								}
								if (this.spawnIndex == entityScripts.length) {
									// Setup then continues in phase 3, the mini map step.
									counterOp(0, 3, true);
									subPhase = 0;
									this.spawnIndex = 0;
									break;
								}
								return false;
							}
						default:
							break;
					}
					dirtyFlags |= 7;
				}
				mapLoading = false;
				// builds the mini map image
				try {
					int width = cellData[0].length;
					int height = cellData.length;
					mapSnapshot = Image.createImage(width + 2, height + 2);
					Graphics graphics = mapSnapshot.getGraphics();
					// The border colour depends on whether the blank pixel probed in the
					// constructor read as -1.
					if (transparentColor == -1) {
						graphics.setColor(-2);
					} else {
						graphics.setColor(-1);
					}
					graphics.drawRect(0, 0, width + 1, height + 1);
					graphics.setColor(0, 0, 255);
					for (int row = 0; row < height; row++) {
						for (int col = width - 1; col >= 0; col--) {
							int tile;
							// Every wall cell becomes one pixel, placed by its share of the map's
							// pixel size.
							if ((tile = (cellData[row][col] >> tileData[1] & tileMasks[0]) << 1) > 0 && tile <= tileFlags.length) {
								graphics.fillRect(width * (col * tileSize[0]) / viewState[8] + 1, height * (row * tileSize[1]) / viewState[9] + 1, 1,
										1);
							}
						}
					}
					graphics.setColor(255, 0, 255);
					for (int row = 0; row < height; row++) {
						for (int col = width - 1; col >= 0; col--) {
							int obj;
							if ((obj = cellData[row][col] >> tileData[2] & tileMasks[1]) > 0) {
								canvas.prepareFrame(canvas.animFrames[layerTiles[0][obj - 1]][0], 0,
										canvas.frameLength(canvas.animFrames[layerTiles[0][obj - 1]][0], 0) - 1);
							}
						}
					}
					mapSnapshot = GameCanvas.scaleImage(mapSnapshot, 120, transparentColor);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Setup ends in phase 4, which runs the type 12 entry scripts.
				canvas.frameCounter = 0;
				counterOp(0, 4, true);
				if (canvas.pendingScreen != -1) {
					canvas.setProgress(100);
				}
			}
		}
		// Slots 4 and 5 count down once per update; reaching zero starts a type 8 event, queued
		// for slot 5 and run at once for slot 4.
		for (int slot = 4; slot <= 5; slot++) {
			int remaining;
			if ((remaining = counterOp(slot, 0, false)) > 0) {
				remaining--;
				counterOp(slot, remaining, true);
				if (remaining <= 0) {
					startEvent(8, slot == 5);
				}
			}
		}
		rebuildSprites();
		return false;
	}

	/**
	 * Returns the lowest required key in bits 0-20 that is held. Bits 21-25 each accept either of
	 * two keys (12 or 5, 13 or 2, 14 or 8, 15 or 4, 16 or 6); the highest such bit found is
	 * returned only when no plain key is held, otherwise -1.
	 */
	private int pollHintKey() {
		int found = -1;
		for (int bit = 0; bit < 26; bit++) {
			if ((buttonMask >> bit & 1) == 1) {
				if (bit < 21) {
					if (canvas.isKeyDown(bit)) {
						return bit;
					}
				} else {
					switch (bit) {
						case 21:
							if (!canvas.isKeyDown(12) && !canvas.isKeyDown(5)) {
								break;
							}
							found = bit;
							break;
						case 22:
							if (!canvas.isKeyDown(13) && !canvas.isKeyDown(2)) {
								break;
							}
							found = bit;
							break;
						case 23:
							if (!canvas.isKeyDown(14) && !canvas.isKeyDown(8)) {
								break;
							}
							found = bit;
							break;
						case 24:
							if (!canvas.isKeyDown(15) && !canvas.isKeyDown(4)) {
								break;
							}
							found = bit;
							break;
						case 25:
							if (!canvas.isKeyDown(16) && !canvas.isKeyDown(6)) {
								break;
							}
							found = bit;
							break;
						default:
							break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Clears every per-map table, the counters and the map flags, restarts the player and lets
	 * update run again.
	 */
	final boolean resetProgress() {
		for (int i = 0; i < entityStates.length; i++) {
			entityStates[i] = null;
		}
		for (int i = 0; i < mapFlagRows.length; i++) {
			mapFlagRows[i] = null;
		}
		for (int i = 0; i < entityValues.length; i++) {
			entityValues[i] = null;
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		for (int i = 0; i < mapFlags.length; i++) {
			mapFlags[i] = 0;
		}
		player.restart();
		needsReload = false;
		return true;
	}

	/**
	 * Flips saveEnabled (read by Hero.takeDamage) and returns the new value.
	 */
	final boolean toggleSetting() {
		saveEnabled = !saveEnabled;
		return saveEnabled;
	}

	/**
	 * Serializes ratings, setting, counters, per-map tables, the player, non-effect units with
	 * their kind byte, prompt state, NPC records, popup text, last mode and stat counters in the
	 * order load reads them. The old store is deleted and a new one holds a single record. Returns
	 * false without map data or when the store cannot be written.
	 */
	final boolean save() {
		if (cellData == null) {
			return false;
		}
		boolean saved = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Errors while writing the data are swallowed, so the record may hold only the part
			// written before the failure.
			try {
				for (int i = 0; i < chapterRatings.length; i++) {
					for (int j = 0; j < chapterRatings[i].length; j++) {
						out.writeShort(chapterRatings[i][j]);
					}
				}
				out.writeBoolean(saveEnabled);
				GameCanvas.writeArray(out, counters, 1);
				GameCanvas.writeArray(out, mapFlags, 3);
				for (int i = 0; i < entityStates.length; i++) {
					if (entityStates[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(entityStates[i].length);
						out.write(entityStates[i]);
					}
				}
				for (int i = 0; i < entityValues.length; i++) {
					if (entityValues[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(entityValues[i].length);
						GameCanvas.writeArray(out, entityValues[i], 2);
					}
				}
				for (int i = 0; i < mapFlagRows.length; i++) {
					if (mapFlagRows[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(mapFlagRows[i].length);
						out.write(mapFlagRows[i]);
					}
				}
				player.save(out);
				int count = 0;
				for (int i = 0; i < activeSprites.size(); i++) {
					Unit unit;
					// Effect sprites are not saved; the count written first covers the other units
					// only.
					if (!((unit = (Unit) activeSprites.elementAt(i)) instanceof EffectSprite)) {
						count++;
					}
				}
				out.writeInt(count);
				for (int i = 0; i < activeSprites.size(); i++) {
					Unit unit;
					if (!((unit = (Unit) activeSprites.elementAt(i)) instanceof EffectSprite)) {
						out.writeByte(unit.kind);
						unit.save(out);
					}
				}
				out.writeInt(buttonMask);
				out.writeBoolean(inMenu);
				out.writeByte(moveMode);
				out.writeBoolean(queuedRest);
				GameCanvas.writeArray(out, npcRunner.flags, 3);
				for (int i = 0; i < NpcRunner.records.length; i++) {
					if (NpcRunner.records[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(NpcRunner.records[i].length);
						out.write(NpcRunner.records[i]);
					}
				}
				if (popupText != null) {
					out.writeUTF(popupText);
				} else {
					out.writeUTF("");
				}
				out.writeByte(lastMode);
				for (int i = 0; i < statCounters.length; i++) {
					out.writeShort(statCounters[i]);
				}
				RecordStore.deleteRecordStore(saveName);
			} catch (Exception e) {}
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store;
			(store = RecordStore.openRecordStore(saveName, true)).addRecord(data, 0, data.length);
			store.closeRecordStore();
			saved = true;
		} catch (Exception e) {}
		return saved;
	}

	/**
	 * Reads the first non-empty record in the order save wrote it. loadMap runs with freshStart
	 * false, so no units are spawned and the saved ones are recreated instead. Returns true only
	 * when the map loaded; read errors are swallowed.
	 */
	final boolean load() {
		canvas.attachScene(this);
		boolean loaded = false;
		loadStats();
		canvas.loaded = false;
		try {
			mapLoading = true;
			RecordStore store = RecordStore.openRecordStore(saveName, true);
			int recordId = 1;
			while (recordId < store.getNextRecordID()) {
				byte[] record;
				if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
					recordId++;
					continue;
				}
				ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
				DataInputStream in = new DataInputStream(bytes);
				try {
					for (int i = 0; i < chapterRatings.length; i++) {
						for (int j = 0; j < chapterRatings[i].length; j++) {
							short rating = in.readShort();
							chapterRatings[i][j] = rating;
						}
					}
					saveEnabled = in.readBoolean();
					counters = (int[]) GameCanvas.readArray(in, 0, 1);
					mapFlags = (byte[]) GameCanvas.readArray(in, 0, 3);
					for (int i = 0; i < entityStates.length; i++) {
						byte length;
						if ((length = in.readByte()) == 0) {
							entityStates[i] = null;
						} else {
							entityStates[i] = new byte[length];
							in.read(entityStates[i]);
						}
					}
					for (int i = 0; i < entityValues.length; i++) {
						if (in.readByte() == 0) {
							entityValues[i] = null;
						} else {
							entityValues[i] = (short[]) GameCanvas.readArray(in, 0, 2);
						}
					}
					for (int i = 0; i < mapFlagRows.length; i++) {
						byte length;
						if ((length = in.readByte()) == 0) {
							mapFlagRows[i] = null;
						} else {
							mapFlagRows[i] = new byte[length];
							in.read(mapFlagRows[i]);
						}
					}
					player.load(in);
					freshStart = false;
					if (loadMap(counterOp(2, 0, false), -1, -1, player.attrs[8])) {
						int count = in.readInt();
						for (int i = 0; i < count; i++) {
							byte kind;
							Unit unit;
							// The kind byte chooses the class the same way spawning does: under 50
							// a plain unit, otherwise a map NPC.
							if ((kind = in.readByte()) < 50) {
								unit = new Unit(this, 0, 0);
							} else {
								unit = new MapNpc(this, 0, 0);
							}
							unit.load(in);
							// state[2] is kept aside because init resets it.
							short savedState = 0;
							if (unit.state != null) {
								savedState = unit.state[2];
							}
							if (unit.attrs[9] != 3 && unit.state[5] >= 0) {
								unit.init(unit.attrs[0], unit.attrs[1], unit.state[6], unit.attrs[7], unit.attrs[11]);
								unit.setAction(unit.attrs[8], unit.attrs[9]);
							} else {
								unit.init(unit.attrs[0], unit.attrs[1], unit.state[6], unit.attrs[7], unit.attrs[11]);
							}
							if (unit.state != null) {
								unit.state[2] = savedState;
							}
							activeSprites.addElement(unit);
							addSortedSprite(unit, visibleSprites);
						}
						scrollCamera(player.state[0], player.state[1], false, true, player.facing == 0 ? 1 : 2);
						updateCamera(true);
						counterOp(0, 3, true);
						loaded = true;
						needsReload = false;
					}
					buttonMask = in.readInt();
					inMenu = in.readBoolean();
					moveMode = in.readByte();
					queuedRest = in.readBoolean();
					npcRunner.flags = (byte[]) GameCanvas.readArray(in, 0, 3);
					for (int i = 0; i < NpcRunner.records.length; i++) {
						byte length;
						if ((length = in.readByte()) == 0) {
							NpcRunner.records[i] = null;
						} else {
							NpcRunner.records[i] = new byte[length];
							in.read(NpcRunner.records[i]);
						}
					}
					popupText = in.readUTF();
					// An empty string stands for no popup text, matching what save writes.
					if (popupText.equals("")) {
						popupText = null;
					}
					lastMode = in.readByte();
					for (int i = 0; i < statCounters.length; i++) {
						statCounters[i] = in.readShort();
					}
				} catch (Exception e) {}
				in.close();
				break;
			}
			store.closeRecordStore();
			return loaded;
		} catch (Exception e) {}
		return loaded;
	}

	/**
	 * True when the store exists; opening with create off fails otherwise.
	 */
	public final boolean hasSave() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(saveName, false);
		} catch (Exception e) {
			return false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Removes the single save record and then the store; errors are ignored.
	 */
	public final void deleteSave() {
		if (!hasSave()) {
			return;
		}
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(saveName, false)).getNumRecords() == 1) {
				store.deleteRecord(1);
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore(saveName);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * A value from 0 to bound - 1, or 0 when bound is not positive; the mask keeps it non-negative
	 * even when Math.abs returns a negative for the lowest int.
	 */
	public static int randomInt(int bound) {
		int abs = Math.abs(random.nextInt());
		int value;
		if (bound > 0) {
			value = (abs & 0x7fffffff) % bound;
		} else {
			value = 0;
		}
		return value;
	}

	/**
	 * Always a value from 90 to 110.
	 */
	public static int randomPercent(int unusedA, int unusedB) {
		return randomInt(21) + 90;
	}

	/**
	 * Draws one frame: backdrop, parallax, floor, item slots, row-ordered objects with the units
	 * placed among them, effect overlays, top layer, kind 63 units, then the death animation, HUD,
	 * talk animation, popup, fade bars and score. Nothing is drawn while a map is loading.
	 */
	final void paint(Graphics graphics) {
		if (mapLoading) {
			return;
		}
		// Follow mode draws only the sorted follower sprites over a solid colour.
		if (followMode) {
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(paintColor);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < visibleSprites.size(); i++) {
				((Unit) visibleSprites.elementAt(i)).draw(graphics, viewBounds);
			}
			return;
		}
		if (messageBox.timer == 0) {
			dirtyFlags |= 3;
		}
		if (shakeTime > 0) {
			shakeTime--;
			// New offsets are drawn on even frames and reset on odd ones; each is flipped or
			// zeroed so the view stays inside the map.
			if (canvas.frameCounter % 2 == 0) {
				shakeX = randomInt(shakeRange) - shakeRange / 2;
				shakeY = randomInt(shakeRange) - shakeRange / 2;
				if (-viewState[7] + GameCanvas.screenHeight + shakeY >= viewState[9]) {
					shakeY = -shakeY;
					if (-viewState[7] + shakeY < 0) {
						shakeY = 0;
					}
				}
				if (-viewState[6] + GameCanvas.screenWidth + shakeX >= viewState[8]) {
					shakeX = -shakeX;
					if (-viewState[6] + shakeX < 0) {
						shakeX = 0;
					}
				}
				if (-viewState[6] + shakeX < 0) {
					shakeX = -shakeX;
					if (-viewState[6] + GameCanvas.screenWidth + shakeX >= viewState[8]) {
						shakeX = 0;
					}
				}
				if (-viewState[7] + shakeY < 0) {
					shakeY = -shakeY;
					if (-viewState[7] + GameCanvas.screenHeight + shakeY >= viewState[9]) {
						shakeY = 0;
					}
				}
			} else {
				shakeX = 0;
				shakeY = 0;
			}
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (cellData != null) {
			int width = cellData[0].length;
			int height = cellData.length;
			// Every row starts from the projected top-right cell; stepping a column left subtracts
			// tileData[6] and adds tileData[7], and the next row adds tileData[9] and tileData[8],
			// matching cellToScreen.
			cellToScreen(width - 1, 0, viewState);
			int originX = viewState[0] + viewState[6] - shakeX;
			int originY = viewState[1] + viewState[7] - shakeY;
			int drawn;
			if (!player.overlayMode) {
				// object kinds: 1 backdrop, 5 scrolling layer, 2 floor, 3 with sprites, 4 top layer
				backdrop: for (int row = 0; row < cellData.length; row++) {
					int x = originX;
					int y = originY;
					for (int col = cellData[0].length - 1; col >= 0; col--) {
						int obj;
						if ((obj = cellData[row][col] >> tileData[2] & tileMasks[1]) > 0) {
							short tile = layerTiles[0][obj - 1];
							if ((canvas.cellInfo[tile] >> 4 & 0x3f) == 1) {
								canvas.drawSprite(graphics, canvas.animFrames[layerTiles[0][obj - 1]][0], x - (viewState[6] - shakeX), y,
										counters[0] >> 2, -1, viewBounds, false, false, false);
								break backdrop;
							}
						}
						x -= tileData[6];
						y += tileData[7];
					}
					originX += tileData[9];
					originY += tileData[8];
				}
				int rowX = viewState[0] + viewState[6] - shakeX;
				int rowY = viewState[1] + viewState[7] - shakeY;
				scrolling: for (int row = 0; row < cellData.length; row++) {
					int x = rowX;
					int y = rowY;
					for (int col = cellData[0].length - 1; col >= 0; col--) {
						int obj;
						if ((obj = cellData[row][col] >> tileData[2] & tileMasks[1]) > 0) {
							short tile = layerTiles[0][obj - 1];
							if ((canvas.cellInfo[tile] >> 4 & 0x3f) == 5) {
								// A kind 5 object is drawn twice, one screen width apart, shifted
								// by a fifth of the camera offset to scroll slower than the map.
								canvas.drawSprite(graphics, canvas.animFrames[layerTiles[0][obj - 1]][0],
										x - (viewState[6] - shakeX) + -viewState[6] / 5 % GameCanvas.screenWidth, y, counters[0] >> 2, -1, viewBounds, false, false, false);
								canvas.drawSprite(graphics, canvas.animFrames[layerTiles[0][obj - 1]][0],
										x - (viewState[6] - shakeX) + -viewState[6] / 5 % GameCanvas.screenWidth - GameCanvas.screenWidth + 1, y, counters[0] >> 2, -1, viewBounds,
										false, false, false);
								break scrolling;
							}
						}
						x -= tileData[6];
						y += tileData[7];
					}
					rowX += tileData[9];
					rowY += tileData[8];
				}
				rowX = viewState[0] + viewState[6] - shakeX;
				rowY = viewState[1] + viewState[7] - shakeY;
				for (int row = 0; row < height; row++) {
					int x = rowX;
					int y = rowY;
					for (int col = width - 1; col >= 0; col--) {
						int obj;
						if ((obj = cellData[row][col] >> tileData[2] & tileMasks[1]) > 0) {
							short tile = layerTiles[0][obj - 1];
							if ((canvas.cellInfo[tile] >> 4 & 0x3f) == 2) {
								canvas.drawSprite(graphics, canvas.animFrames[layerTiles[0][obj - 1]][0], x, y, counters[0] >> 2, -1, viewBounds, false, false, false);
							}
						}
						x -= tileData[6];
						y += tileData[7];
					}
					rowX += tileData[9];
					rowY += tileData[8];
				}
				for (int i = 0; i < effectSlots.length; i++) {
					effectSlots[i].draw(graphics, viewBounds);
				}
				drawn = 0;
				rowX = viewState[0] + viewState[6] - shakeX;
				rowY = viewState[1] + viewState[7] - shakeY;
				for (int row = 0; row < height; row++) {
					int x = rowX;
					int y = rowY;
					for (int col = width - 1; col >= 0; col--) {
						int obj;
						if ((obj = cellData[row][col] >> tileData[2] & tileMasks[1]) > 0) {
							short tile = layerTiles[0][obj - 1];
							if ((canvas.cellInfo[tile] >> 4 & 0x3f) == 3) {
								canvas.drawSprite(graphics, canvas.animFrames[layerTiles[0][obj - 1]][0], x, y, counters[0] >> 2, -1, viewBounds,
										false, false, false);
							}
						}
						Unit sprite;
						// Units are drawn once the walk reaches their cell: rows run top to bottom
						// and columns right to left, so a unit appears when the walk reaches its
						// row and its column or one to the left of it.
						for (; drawn < visibleSprites.size() && !((sprite = (Unit) visibleSprites.elementAt(drawn)) instanceof EffectSprite)
								&& sprite.attrs[1] <= row && (sprite.attrs[1] != row || sprite.attrs[0] >= col); drawn++) {
							sprite.draw(graphics, viewBounds);
						}
						x -= tileData[6];
						y += tileData[7];
					}
					rowX += tileData[9];
					rowY += tileData[8];
				}
			} else {
				// In overlay mode the tile layers are skipped and the player's projectiles are
				// drawn instead, except during event phase 14.
				if (counterOp(0, 0, false) != 14) {
					player.drawProjectiles(graphics, viewBounds);
				}
				drawn = 0;
			}
			Unit sprite;
			for (; drawn < visibleSprites.size() && !((sprite = (Unit) visibleSprites.elementAt(drawn)) instanceof EffectSprite) && sprite.kind != 63; drawn++) {
				sprite.draw(graphics, viewBounds);
			}
			for (int i = 0; i < visibleSprites.size(); i++) {
				((Unit) visibleSprites.elementAt(i)).drawOverlay(graphics, viewBounds);
			}
			for (int i = 0; i < overlaySprites.size(); i++) {
				((Unit) overlaySprites.elementAt(i)).draw(graphics, viewBounds);
			}
			for (int i = drawn; i < visibleSprites.size(); i++) {
				Unit rest;
				if ((rest = (Unit) visibleSprites.elementAt(i)).kind != 63) {
					rest.draw(graphics, viewBounds);
				}
			}
			if (!player.overlayMode) {
				int rowX = viewState[0] + viewState[6] - shakeX;
				int rowY = viewState[1] + viewState[7] - shakeY;
				for (int row = 0; row < height; row++) {
					int x = rowX;
					int y = rowY;
					for (int col = width - 1; col >= 0; col--) {
						int obj;
						if ((obj = cellData[row][col] >> tileData[2] & tileMasks[1]) > 0) {
							short tile = layerTiles[0][obj - 1];
							if ((canvas.cellInfo[tile] >> 4 & 0x3f) == 4) {
								canvas.drawSprite(graphics, canvas.animFrames[layerTiles[0][obj - 1]][0], x, y, counters[0] >> 2, -1, viewBounds, false, false, false);
							}
						}
						x -= tileData[6];
						y += tileData[7];
					}
					rowX += tileData[9];
					rowY += tileData[8];
				}
			}
			for (int i = drawn; i < visibleSprites.size(); i++) {
				Unit rest;
				if ((rest = (Unit) visibleSprites.elementAt(i)).kind == 63) {
					rest.draw(graphics, viewBounds);
				}
			}
		}
		if (player.dying) {
			int x = player.state[0] + viewState[6] - shakeX;
			int y = player.state[1] + viewState[7] - shakeY;
			// Each death frame stays for two paints; after the last one dying clears and update
			// resumes.
			if (player.deathFrame / 2 < GameCanvas.frameCount(canvas.deathAnim)) {
				canvas.drawSprite(graphics, canvas.deathAnim, x, y, player.deathFrame / 2, -1);
				player.deathFrame++;
			} else {
				player.deathFrame = 0;
				player.dying = false;
			}
		}
		// The HUD needs dirty bit 4 in phase 6 or later, an idle player action, or forceShow; it
		// is hidden in the menu phases and, unless forced, in event phase 14.
		if (((dirtyFlags & 4) != 0 && counterOp(0, 0, false) >= 6 || player.state[5] == -1 || forceShow) && counterOp(0, 0, false) != 7 && counterOp(0, 0, false) != 8
				&& (counterOp(0, 0, false) != 14 || forceShow)) {
			player.drawHud(graphics);
			MessageBox box = messageBox;
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < 3; i++) {
				int color = 5685475;
				if (box.entries[i][1] < GameCanvas.screenHeight / 4) {
					Main.font.drawText(graphics, box.entries[i][0], GameCanvas.screenHeight - box.entries[i][1], box.texts[i], 0, 1, color, 0);
				} else {
					box.entries[i][4] = 0;
				}
			}
		}
		if (talkFrame != null) {
			canvas.drawSprite(graphics, talkFrame, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, talkFrameIndex / 2, -1, viewBounds, false, false, false);
		}
		if (popupText != null) {
			GameCanvas.drawPanel(graphics, 0, 30, GameCanvas.screenWidth, Main.display.lineHeight + 4, 15466420);
			if (GameCanvas.screenWidth - Main.font.stringWidth(popupText, true) >= 0) {
				Main.font.drawString(graphics, popupText, GameCanvas.screenWidth - Main.font.stringWidth(popupText, true) >> 1, 32, 0, -1);
			} else {
				if (counterOp(0, 0, false) != 7) {
					counters[3]++;
				}
				// Text wider than the screen scrolls left one pixel per frame and restarts after
				// moving its own width plus half the screen.
				if (counters[3] > Main.font.stringWidth(popupText, true) + GameCanvas.screenWidth / 2) {
					counters[3] = 0;
				}
				Main.font.drawString(graphics, popupText, GameCanvas.screenWidth / 2 - counters[3], 32, 0, -1);
			}
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// fadeTop is painted at both edges and fadeBottom again at the bottom, so the bottom bar
		// shows the larger of the two.
		if (fadeTop > 0) {
			graphics.fillRect(0, 0, GameCanvas.screenWidth, fadeTop);
			graphics.fillRect(0, GameCanvas.screenHeight - fadeTop, GameCanvas.screenWidth, fadeTop);
		}
		if (fadeBottom > 0) {
			graphics.fillRect(0, GameCanvas.screenHeight - fadeBottom, GameCanvas.screenWidth, fadeBottom);
		}
		// Phase 6 also draws the reward value and a third of the turn count.
		if (counterOp(0, 0, false) == 6) {
			canvas.drawScore(graphics, GameCanvas.screenWidth + 15, -15, rewardValue, turnCount / 3);
		}
		dirtyFlags = 0;
	}

	/**
	 * Reads or writes an entity's state byte on a map, using the current map for a negative id. A
	 * missing table is created with every entry 1, sized to the map's event count plus one. Reads
	 * outside the table give 16, which runEvent treats as nothing to run; writes return 0.
	 */
	public final byte entityState(int mapId, int index, int value, boolean set) {
		if (mapId < 0) {
			mapId = counterOp(2, 0, false);
		}
		byte[] states;
		if ((states = entityStates[mapId]) == null) {
			int count;
			byte[] created;
			if ((count = canvas.countMapEvents(mapId, this)) > 0) {
				entityStates[mapId] = new byte[count + 1];
				if (entityValues[mapId] == null) {
					entityValues[mapId] = new short[count + 1];
				}
				for (int i = 0; i < entityStates[mapId].length; i++) {
					entityStates[mapId][i] = 1;
				}
				created = entityStates[mapId];
			} else {
				created = null;
			}
			states = created;
		}
		if (index >= 0 && index < states.length) {
			if (set) {
				states[index] = (byte) value;
				return 0;
			}
			return states[index];
		}
		return 16;
	}

	public final int counterOp(int slot, int value, boolean set) {
		// slots below 4 are packed bytes in counters[1], the rest 16-bit halves in counters[2]
		int result = 0;
		// Setting slot 0 first stores the old phase in mainPhase unless it was 14, so the event
		// phase can return to it later.
		if (set) {
			if (slot == 0 && counterOp(slot, 0, false) != 14) {
				mainPhase = counterOp(slot, 0, false);
			}
			if (slot < 4) {
				// Slot 2 shifts by 16 and holds bits 16-23 of counters[1]; values must fit in
				// eight bits, or they spill into the next slot.
				int shift = slot << 3;
				counters[1] &= ~(255 << shift);
				counters[1] |= value << shift;
			} else {
				// Java masks int shifts to five bits: slot 4 shifts by 64, that is 0, and uses the
				// low half; slot 5 shifts by 80, that is 16, and uses the high half.
				int shift = slot << 4;
				counters[2] &= ~(65535 << shift);
				counters[2] |= value << shift;
			}
		} else if (slot < 4) {
			result = counters[1] >> (slot << 3) & 0xff;
		} else {
			result = counters[2] >> (slot << 4) & 0xffff;
		}
		return result;
	}

	/**
	 * Moves the focus point args[0] pixels per frame on each axis toward (args[1], args[2])
	 * without passing it, then snaps the camera there. On arrival a plain pan (phase 4) finishes
	 * its word, while a dialog pan (phase 5) zeroes the speed and goes back to phase 1 to show the
	 * line.
	 */
	private void panCamera(MapEvent event, boolean finishEvent) {
		if (viewState[12] > event.args[1]) {
			viewState[12] -= event.args[0];
			if (viewState[12] < event.args[1]) {
				viewState[12] = (short) event.args[1];
			}
		}
		if (viewState[12] < event.args[1]) {
			viewState[12] += event.args[0];
			if (viewState[12] > event.args[1]) {
				viewState[12] = (short) event.args[1];
			}
		}
		if (viewState[13] > event.args[2]) {
			viewState[13] -= event.args[0];
			if (viewState[13] < event.args[2]) {
				viewState[13] = (short) event.args[2];
			}
		}
		if (viewState[13] < event.args[2]) {
			viewState[13] += event.args[0];
			if (viewState[13] > event.args[2]) {
				viewState[13] = (short) event.args[2];
			}
		}
		short x = viewState[12];
		short y = viewState[13];
		scrollCamera(x, y, false, true, 0);
		updateCamera(true);
		dirtyFlags = 3;
		rebuildSprites();
		if (event.args[1] == viewState[12] && event.args[2] == viewState[13]) {
			if (finishEvent) {
				event.phase = 0;
				event.step++;
				return;
			}
			event.args[0] = 0;
			event.phase = 1;
		}
	}

	/**
	 * Follow mode always rebuilds from the followers. Otherwise the lists are rebuilt only when
	 * dirty bit 2 is set: player first, then the active units except kind 63, effect sprites into
	 * the overlay list, and finally the last kind 63 unit found, which stays unsorted at the end.
	 */
	public final void rebuildSprites() {
		if (followMode) {
			visibleSprites.removeAllElements();
			overlaySprites.removeAllElements();
			for (int i = 0; i < followers.size(); i++) {
				addSortedSprite((Unit) followers.elementAt(i), visibleSprites);
			}
			return;
		}
		if (dirtyFlags != 0 && (dirtyFlags & 2) != 0) {
			visibleSprites.removeAllElements();
			overlaySprites.removeAllElements();
			addSortedSprite(player, visibleSprites);
			int topIndex = -1;
			for (int i = 0; i < activeSprites.size(); i++) {
				Unit unit;
				if ((unit = (Unit) activeSprites.elementAt(i)).kind != 63) {
					addSortedSprite(unit, visibleSprites);
				} else {
					topIndex = i;
				}
			}
			for (int i = 0; i < pendingSprites.size(); i++) {
				addSortedSprite((Unit) pendingSprites.elementAt(i), overlaySprites);
			}
			if (topIndex >= 0 && topIndex < activeSprites.size()) {
				addSortedSprite((Unit) activeSprites.elementAt(topIndex), visibleSprites);
			}
		}
	}
}
