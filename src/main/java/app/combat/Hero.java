/*
 * Implements the player-controlled unit. It loads base stats, growth and starting gear from a hero
 * table row, and each tick turns key input into actions such as walking, double-tap dashes,
 * attacks and skills. It also draws the HUD, key hints and falling skill effects. Stats live in
 * the inherited values array, and every change goes through changeStat, which clamps health,
 * levels up from experience and spreads attribute points. Inventory, quick slots, skill charges
 * and consumables are static arrays that save writes in the same order load reads them. Clock
 * timers 0..3 time skill cooldowns, and timer 12 times the autosave period.
 */
package app.combat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import forge.game.GameCanvas;
import forge.game.MapEvent;
import forge.game.MapScene;
import zjq.util.Clock;

public final class Hero extends Unit {
	// maps skill keys (0..3) and item keys (4..6) to charge / consumable indexes
	private static int[] slotKeys = {0, 1, 2, 3, 0, 1, 2};

	/**
	 * Row count of the inventory arrays; slotCount can change on load, but slots keeps this many
	 * rows and save and load always walk all of them.
	 */
	private static int defaultSlotCount = 20;
	public static int slotCount = defaultSlotCount;
	/**
	 * isFull and findOrAddSlot treat a row as free when its id is 0, while compactSlots treats a
	 * row as empty when its count is 0.
	 */
	public static short[][] slots = new short[defaultSlotCount][3];		// [i][0编号 1数量 2锻造]
	public static short[][] quickSlots= new short[3][2];				// 装备栏 [i][0编号 1锻造]
	public static short[][] consumables=new short[3][2];				// [i][0编号 1数量]
	/**
	 * A skill press spends one charge from column 1, and acquireSlot adds one when a type 4 item
	 * with a matching id is picked up.
	 */
	public static short[][] charges= new short[4][2];					// [i][0编号 1数量]
	/**
	 * Set when a skill is used and cleared by update once the skill table's column 3 value times
	 * 1000 has elapsed on that skill's Clock timer.
	 */
	private boolean[] cooldownActive= new boolean[4];
	/**
	 * Draws left to show the ready sprite after a cooldown ends; update sets it to 2 and drawHud
	 * counts it down once per draw.
	 */
	private byte[] cooldownTimers = new byte[4];
	/**
	 * Index 5 is added to stat 19 every 15 counter ticks and index 6 is a percent on stat 1 in
	 * getStat; load takes indexes 0, 1 and 5 out of the stats before reading.
	 */
	public int[] modifiers = new int[7];
	public boolean dying = false;
	public int kills = 0;

	//自动保存时间
	public static long intervalMs=60*1000;
	/**
	 * Pending autosaves, raised by tickTimer and capped at 1.
	 */
	public int saveCounter=0;

	// Game context
	private GameCanvas canvas;
	/**
	 * Last pressed direction command (4..7), kept for double-tap dashes; -1 means none.
	 */
	private int lastCommand=-1;
	/**
	 * Ticks spent idle or walking since the last direction press; at 4 or more the double-tap
	 * window closes.
	 */
	private int idleTicks=0;
	/**
	 * Consecutive ticks a direction key has been held.
	 */
	private int comboCount=0;
	/**
	 * Unit whose health bar drawHud shows, kept until displayFrames runs out.
	 */
	Unit target=null;
	int displayFrames=0;
	public int []order={0,1,2,3,4};

	public boolean animDone=false;
	/**
	 * Counts held attack ticks; setAction uses it modulo 4 to pick among attack animations 4..7.
	 */
	private int chargeCount;

	/**
	 * Ticks spent in non-attack actions; after 3 of them chargeCount resets so the attack cycle
	 * starts over.
	 */
	private int holdTicks;


	//技能效果
	public boolean overlayMode=false;
	public int deathFrame;
	/**
	 * Skill number 0 or 1, taken from action 11 or 12 and passed to attackTargets when overlay
	 * hits land.
	 */
	private int skillIndex;
	private boolean bodyVisible=true;
	public int revives=0;
	/**
	 * Falling effects, each an int array of y, frame and frame set; update advances and spawns
	 * them and drawProjectiles draws them.
	 */
	private Vector projectiles=new Vector();
	/**
	 * Set once the no-potion warning has shown; acquireSlot clears it when a consumable is added.
	 */
	private boolean warned=false;

	/**
	 * Kind 0 selects the player branches in update(int): no automatic chooseAction while idle, map
	 * events on contact while walking or dashing, and camera scrolling.
	 */
	public Hero(MapScene map) {
		super(map, 0,0);//假装主角x坐标0 主角y坐标0
		int[] baseStats = {100, 100, 50, 20, 10};
		super.kind=0;
		canvas=map.canvas;
	}

	/**
	 * Rebuilds the hero from one hero table row. Growth (columns 11..13) has to be set before
	 * level column 7 is applied, because changeStat's level case adds those values once per gained
	 * level.
	 */
	public final void loadLevel(int row){
		slots = new short[defaultSlotCount][3];
		quickSlots= new short[3][2];
		modifiers = new int[7];
		game.npcRunner.reset();
		canvas.loadData(0, canvas.heroTable, false);
		canvas.heroTable.elementAt(1);
		values = new int[24];
		// per-level growth values 11..13
		for (int i = 11; i < 14; i++) {
			this.changeStat(GameCanvas.tableValue(canvas.heroTable, row, i, 0, null, false), i, false);
		}
		// Ids of type 4 items fill the charges rows in order and type 5 ids fill the consumables
		// rows; at most four and three ids fit.
		Vector chargeIds=findItemsByType(4);
		int index;
		for (index=0;index<chargeIds.size();index++){
			charges[index][0]=(short)((Integer)chargeIds.elementAt(index)).intValue();
		}
		Vector consumableIds=findItemsByType(5);
		for (index=0;index<consumableIds.size();index++){
			consumables[index][0]=(short)((Integer)consumableIds.elementAt(index)).intValue();
		}
		consumableIds.removeAllElements();

		int first=14;
		int end=first+4;
		// Hero table columns 14..17 give the starting charge counts for skills 0..3.
		for (int i = first; i < end;i++) {
			charges[i-first][1]=(short)GameCanvas.tableValue(canvas.heroTable, row, i, 0, null, false);
		}
		// Columns 0..7 feed stats 0..7 in order, so level comes last; for example, column 7 of 5
		// applied to a level of 0 runs the growth four times.
		for (int i =0,last=7; i <=last; i++) {
			// The max must be raised first: changeStat clamps stat 2 to stat 8, so with the max
			// still 0 the health would drop to 0.
			if (i==2){
				// value 2 also sets the maximum (index 8)
				this.changeStat(GameCanvas.tableValue(canvas.heroTable, row,i, 0, null, false), 8, false);
			}
			this.changeStat(GameCanvas.tableValue(canvas.heroTable, row, i, 0, null, false), i, false);
		}
		// levelCost is the experience needed for the next level, 2*(level+2)^2; level 3 needs 50.
		values[9] = levelCost(values[7]);
		// Columns 8..10 are the starting equipment ids; their forge level is still 0 in the fresh
		// quickSlots array, so each bonus uses levelThresholds[0].
		for (int i = 8; i < 11; i++) 
		{
			quickSlots[i - 8][0] = (short)GameCanvas.tableValue(canvas.heroTable, row, i, 0, null, false);
			applyBonus(quickSlots[i - 8][0], quickSlots[i - 8][1], false);
		}
		canvas.loadData(4, canvas.skillTable, false);
		canvas.heroTable.removeAllElements();
			for (int i = 0; i < modifiers.length; i++) { 
				modifiers[i] = 0;
			}
		dying=false;
		deathFrame=0;
		state[7]=0;
		state[8]=0;
		// Re-runs setAction with the current direction and action to reload the animation and hit
		// box.
		this.setAction(attrs[8], attrs[9]);
		// Restarts all 18 Clock timers, including the skill cooldowns and the autosave timer.
		initFlags();
	}
	public final void restart(){
		loadLevel(0);
	}

	/**
	 * Returns to idle with the current facing and drops all input tracking, so no pending double
	 * tap, held combo or attack cycle carries over.
	 */
	public final void resetControl() {
		setAction(attrs[8], 0);
		lastCommand=-1;
		idleTicks=0;
		comboCount=0;
		chargeCount=0;
		holdTicks=0;
	}

	/**
	 * Rebuilds the draw list: pending sprites are dropped, and visibleSprites is refilled with the
	 * player and then every active sprite through addSortedSprite.
	 */
	public final void refresh() {
		game.pendingSprites.removeAllElements();
		game.visibleSprites.removeAllElements();
		game.addSortedSprite(game.player, game.visibleSprites);
		for (int i = 0; i < game.activeSprites.size(); i++) {
			game.addSortedSprite((Unit) game.activeSprites
					.elementAt(i), game.visibleSprites);
		}
	}

	public final void update() {
		// With no health left, the hero does nothing else this tick: in lastMode 0 it waits 200 ms
		// and shows a dialog, otherwise it leaves the map.
		if (this.getStat(2) <= 0) {
			if (this.game.lastMode == 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					interrupted.printStackTrace(); } 
				this.canvas.clearInput();
					this.canvas.showDialog(GameCanvas.getLabel(GameCanvas.labels[4], 15), null, 1,16);
					return;
				}
				this.canvas.clearInput();
				this.game.exitMap();
				return;
		}

		// Iterates backwards so that removing an expired entry does not skip the next one.
		if (overlayMode) {
			for (int i=projectiles.size()-1;i>=0;i--){
				int projectile[]=(int[])projectiles.elementAt(i);//[0]y [1]frame [2]frame set
				projectile[1]++;
				if (projectile[1]>=frames[projectile[2]].length) projectiles.removeElementAt(i);
			}
			// Every second frame, three effects start in successive quarter bands of the screen:
			// with screenHeight 320 the bases are 53, 133 and 213, plus randomInt(80), using frame
			// sets from 15 up.
			if (canvas.frameCounter%2 == 0) {
				for (int i = 0; i < 3; i++) {
					int projectile[] = new int[]{GameCanvas.screenHeight / 4 * i+(GameCanvas.screenHeight / 6)
							+MapScene.randomInt(GameCanvas.screenHeight / 4),
							0, 15+MapScene.randomInt(3)};
					projectiles.addElement(projectile);
				}
			}
		}
		// Regenerates stat 19 by modifiers[5] whenever shared counter 0 is a multiple of 15;
		// changeStat clamps it to stat 18.
		if(modifiers[5]>0&&MapScene.counters[0]%15==0)
			this.changeStat(modifiers[5], 19, false);
		// skill cooldowns
		for (int i=0;i<4;i++){
			if (cooldownActive[i])
			if (Clock.elapsed(i) > GameCanvas.tableValue(game.canvas.skillTable, i, 3, 0, null, false) * 1000) {
			   // Setting cooldownTimers to 2 lets drawHud flash the ready sprite for two draws.
			   cooldownActive[i] = false;
			   cooldownTimers[i] = 2;
			}
		}
		tickTimer();
	}

	/**
	 * Reads in exactly the order save writes. Before reading, it removes the current modifier
	 * bonuses and zeroes them; modifiers[5] goes through index 22, which doubles it into stat 0.
	 */
	public final void load(DataInputStream in) throws IOException {
		changeStat(-modifiers[5], 22, false);
		changeStat(-modifiers[0], 0, false);
		changeStat(-modifiers[1], 1, false);
		modifiers[5]=0;
		modifiers[0]=0;
		modifiers[1]=0;
		super.load(in);
		game.npcRunner.load(in);
		// slotCount is restored, but slots is still read for all of its rows.
		slotCount = in.readInt();
		for (int i = 0; i < slots.length; i++) {
			slots[i] = (short[])GameCanvas.readArray(in, 0, 2);
		}
		for (int i = 0; i < quickSlots.length; i++) {
			quickSlots[i] = (short[])GameCanvas.readArray(in, 0, 2);
		}
		for (int i = 0; i < charges.length; i++) {
			charges[i] = (short[])GameCanvas.readArray(in, 0, 2);
		}
		for (int i = 0; i < consumables.length; i++) {
			consumables[i] = (short[])GameCanvas.readArray(in, 0, 2);
		}
		modifiers = (int[])GameCanvas.readArray(in, 0, 1);
		order = (int[])GameCanvas.readArray(in, 0, 1);
		saveCounter = in.readInt();
		// save stored timer 12's reading modulo intervalMs as the last value; Clock.adjust
		// receives the current reading minus that stored value.
		Clock.adjust(12, Clock.elapsed(12) - in.readInt());
	}

	/**
	 * Writes the unit, the NPC runner state, inventory, quick slots, charges, consumables,
	 * modifiers, order and the autosave values; load must read them back in this order.
	 */
	public final void save(DataOutputStream out) throws IOException {
		super.save(out);
		game.npcRunner.save(out);
		out.writeInt(slotCount);
		for (int i = 0; i < slots.length; i++) {
			GameCanvas.writeArray(out, slots[i], 2);
		}
		for (int i = 0; i < quickSlots.length; i++) {
			GameCanvas.writeArray(out, quickSlots[i], 2);
		}
		for (int i = 0; i < charges.length; i++) {
			GameCanvas.writeArray(out, charges[i], 2);
		}
		for (int i = 0; i < consumables.length; i++) {
			GameCanvas.writeArray(out, consumables[i], 2);
		}
		GameCanvas.writeArray(out, modifiers, 1);
		GameCanvas.writeArray(out, order, 1);
		out.writeInt(saveCounter);
		// Only the part within the autosave period is saved; for example, 75000 elapsed with a
		// 60000 interval stores 15000.
		out.writeInt((int)(Clock.elapsed(12)%intervalMs));
	}

	public final void setLevel(int lvl) {
		this.attrs[5] = (byte)lvl;
	}

	/**
	 * Stat 1 is reported with the modifiers[6] percent, so 40 with 25 gives 50; other stats are
	 * returned raw.
	 */
	public final int getStat(int index) {
		switch (index) {
		case 1: 
			return this.values[index] * (100 + this.modifiers[6]) / 100;
		}
		return this.values[index];
	}

	public final void addValue(int amount, int index) {
		changeStat(amount, index, false);
	}

	/**
	 * Sets or adds the value, then applies the rule for its index. Health (2) stays within 0..stat
	 * 8 and stat 19 within 0..stat 18. Index 7 is level, 20 is experience, and 21..24 spread
	 * points to derived stats. Recursive calls let one change cascade, for example from experience
	 * to level to growth.
	 */
	public final void changeStat(int amount, int index, boolean setExact) {
		if(setExact){
			this.values[index] = amount;
		}else this.values[index] += amount;
		switch(index){
		case 2: case 8: //不超血
			if (this.values[2] > this.values[8]) {
				this.values[2] = this.values[8];
			}else if (this.values[2] < 0) {
				this.values[2] = 0;
			}
			break;
		case 19: case 18:
			if (this.values[19] > this.values[18]) {
				this.values[19] = this.values[18];
			}else if (this.values[19] < 0) {
				this.values[19] = 0;
			}
			break;
		case 7:{
			// level up: apply growth once per gained level, capped at 99
			int gained=this.values[index] - amount>0?amount:amount-1;
			if (this.values[7] > 99) {
			    gained-=this.values[7]-99;
				this.values[7] = 99;
			}
				game.npcRunner.setCount(0,0,false);
				this.values[9] = levelCost(this.values[7]);
				for(int i=0; i<gained; i++){
					changeStat(this.values[11], 0, false);
					changeStat(this.values[12], 1, false);
					changeStat(this.values[13], 8, false);
				}
				// Each level change refills health to stat 8 and stat 19 to stat 18, and sets
				// dying.
				this.values[2]=this.values[8];
				this.values[19]=this.values[18];
				dying = true;

			break;}
		case 20: // experience
			// Spends experience one level at a time while it covers the next cost: at level 3 with
			// 120, 50 buys level 4, whose cost of 72 exceeds the remaining 70.
			while ((this.values[7] < 99) && (this.values[20] > 0)
					&& (this.values[20] >= levelCost(this.values[7]))) {
				this.values[20] -= levelCost(this.values[7]);
				changeStat(1,7,false);
			}
			break;
		case 21: //耐力
			// Each point gives 8 to the max and 8 to health; the max is raised first so the health
			// gain is not clamped.
			changeStat(amount<<3, 8, false);
			changeStat(amount<<3, 2, false);
			break;
		case 22://力量
			// Each point adds 2 to stat 0.
			changeStat(amount<<1, 0, false);
			break;
		case 23:
			// Each point adds 10 to stat 3 and 1 to stat 1.
			changeStat(amount*10, 3, false);
			changeStat(amount, 1, false);
			break;
		case 24://智慧
			// Stat 18 is raised before stat 19, so the clamp in case 19 keeps the full gain.
			changeStat(amount*5, 18, false);
			changeStat(amount*5, 19, false);
			changeStat(amount, 32, false);
			break;
		}
	}
	private static int levelCost(int level) {
		return 2 * (level + 2) * (level + 2);
	}
	/**
	 * These three methods resume, restart or pause timers 0..17 together; 0..3 are the skill
	 * cooldowns and 12 is the autosave timer.
	 */
	public final void clearFlags() {
		for (int i = 0; i < 18; i++) {
			Clock.resume(i);
		}
	}

	public final void initFlags() {
		for (int i = 0; i < 18; i++)
			Clock.restart(i);
	}

	public final void lockFlags() {
		for (int i = 0; i < 18; i++)
			Clock.pause(i);
	}

	/**
	 * Each time timer 12 reaches intervalMs it is adjusted by one interval and saveCounter is
	 * raised, at most to 1.
	 */
	public final void tickTimer() {
		Clock.elapsed(12);	
		// autosave interval reached
		if(Clock.elapsed(12)>=intervalMs){
			Clock.adjust(12, intervalMs);
			if(saveCounter<1){
				saveCounter++;
			}
		}
	}

	/**
	 * Only the first slotCount rows count.
	 */
	public static boolean isFull() {
		for (int i = 0; i < slotCount; i++) {
			if (slots[i][0] == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * At a count of 0 the row's id and forge level are cleared so it reads as free; the index -1,
	 * which findOrAddSlot returns when the inventory is full, is ignored.
	 */
	public static void useSlot(int index) {
		if (index == -1) return;
		slots[index][1] = (short)(slots[index][1] - 1);
		if (slots[index][1] <= 0) {
			slots[index][0] = 0;
			slots[index][2] = 0;
		}
	}

	/**
	 * Routes a picked-up item by type: type 4 adds a charge and type 5 a consumable, each only
	 * when the id is already in that bar, returning its row or -1; other types go to the
	 * inventory.
	 */
	public final int acquireSlot(int itemId, int level) {
		switch (GetItemType(itemId)) {
		case 4:
			for (int i = 0; i < this.charges.length; i++) {
				if (itemId == this.charges[i][0]) {
					this.charges[i][1] = ((short)(this.charges[i][1] + 1));
					return i;
				}
			}
			return -1;
		case 5:
			for (int i = 0; i < this.consumables.length; i++)
				if (itemId == this.consumables[i][0]) {
					this.consumables[i][1] = ((short)(this.consumables[i][1] + 1));
					warned=false;
					return i;
				}
			return -1;
		}
		return findOrAddSlot(itemId, level);
	}

	private int findOrAddSlot(int itemId, int level) {
		int targetSlot = -1;
		// stackable items (type 5) join an existing stack below 99
		for (int i = 0; i < slotCount; i++) {
			if ((this.slots[i][0] == itemId) &&
					(GetItemType(this.slots[i][0]) == 5) &&
					(this.slots[i][1] < 99))
			{ 
				targetSlot = i;
				break;
			}
		}

		// Otherwise the first free row takes the item with count 1 and the given forge level; -1
		// results when all slotCount rows are taken.
		if (targetSlot == -1) {
			for (int i = 0; i < slotCount; i++) {
				if (this.slots[i][0] == 0) {
					this.slots[i][0] = (short)itemId;
					this.slots[i][1] = (short)1;
					this.slots[i][2] = (short)level;
					return i;
				}
			}
		} else {
			this.slots[targetSlot][1] = (short)(this.slots[targetSlot][1] + 1);
			return targetSlot;
		}
		return targetSlot;
	}

	/**
	 * Packs occupied rows to the front by swapping whole rows, so id, count and level move
	 * together. Counts 0,3,0,5 become 3,5,0,0 after two swaps, and the scan stops once next passes
	 * slotCount.
	 */
	public static void compactSlots() {
		int index = 0;
		int next = 0;
		// move occupied slots forward into empty ones
		while ((index < slotCount) && (next < slotCount)) {
			if (slots[index][1] == 0) {
				if (next < index) next = index + 1; else next++;

				while ((next < slotCount) && (slots[next][1] == 0)) {
					next++; } if (next < slotCount) {
						short[] swap = slots[next];
						slots[next] = slots[index];
						slots[index] = swap;
					} else break;
			}
			index++;
		}
	}
	/**
	 * Column 1 of the item table is the type that routes pickups and formats descriptions.
	 */
	private int GetItemType(int itemId)
	{
		return GameCanvas.tableValue(this.game.canvas.itemTable, itemId, 1, 0, null, false);
	}

	public final int queryAttribute(int code ,int attr,String []text)
	{
		return GameCanvas.tableValue(this.game.canvas.itemTable, code, attr, 0, text, false);
	}

	/**
	 * Builds item text: when multiline, column 0, then column 17 joined with ':', then one line
	 * per positive scaled attribute 3..8. Types 1..3 use labels[11] with ':', type 5 uses
	 * labels[9] with '+' and '%', type 4 gets no attribute lines, and type 0 yields an empty
	 * string.
	 */
	public final String describe(int code, int level, boolean multiline) {
		StringBuffer text = new StringBuffer();
		if (GetItemType(code) != 0) {
			String[] field = new String[1];
			field[0] = "";
			if (multiline) {
				queryAttribute(code, 0, field);
				text.append(field[0]);
				field[0] = ""; }
			queryAttribute(code, 17, field);
			if (!field[0].equals("")) {
				if (text.length() != 0) {
					text.append(":");
				}
				text.append(field[0]);
			}
			if (text.length() != 0) {
				text.append("\n");
			}
			int lines = 0;
			int type;
			if ((type = queryAttribute(code, 1, null)) != 4) {
				for (int attr = 3; attr <= 8; attr++) {
					int value;
					// For example, 12 with levelThresholds[level] 25 shows 15; zero or negative
					// results are skipped.
					if ((value = queryAttribute(code, attr, null)*(100+game.levelThresholds[level])/100) > 0) {
						if (lines > 0) {text.append("\n");}
						lines++;
						switch (type) {
						case 1:case 2:case 3:
							text.append(GameCanvas.getLabel(GameCanvas.labels[11], attr));
							text.append(":");
							break;
						case 5:
							text.append(GameCanvas.getLabel(GameCanvas.labels[9], attr));
							text.append("+");
							break;
						}
						text.append(value);
						if (type == 5) {
							text.append("%");
						}
					}
				}
			}
		}
		// trim drops the trailing newline left when no attribute line follows.
		return text.toString().trim();
	}
	/**
	 * Heals a percent of max health: column 5 of 30 with a max of 200 restores 60, clamped by
	 * changeStat. It returns false and shows a message when the row is empty.
	 */
	public final boolean useConsumable(int index){
		boolean used=false;
		if (consumables[index][1] > 0) {
			consumables[index][1]--;
			changeStat(queryAttribute(consumables[index][0], 5, null)*getStat(8)/100 ,2, false);
			used=true;
		}else{
			game.messageBox.show(
					GameCanvas.getLabel(GameCanvas.labels[16],3)
					);
		}
		return used;
	}

	/**
	 * The old item's bonus is removed and the new one's added at its forge level, then ids and
	 * levels trade places. The row's count becomes 1 when it receives an item, or 0 when the quick
	 * slot was empty, which leaves the row free. Only equipmentIndex is range-checked.
	 */
	public final void equipSlot(int slotIndex, int equipmentIndex) {
		if ((equipmentIndex >= 0) && (equipmentIndex < slotCount)) {
			applyBonus(quickSlots[slotIndex][0], quickSlots[slotIndex][1], true);
			applyBonus(slots[equipmentIndex][0], slots[equipmentIndex][2], false);
			if (this.quickSlots[slotIndex][0] == 0) {
				this.slots[equipmentIndex][1] = 0;
			} else {
				this.slots[equipmentIndex][1] = 1;
			}
			short swapId = this.slots[equipmentIndex][0];
			this.slots[equipmentIndex][0] = this.quickSlots[slotIndex][0];
			this.quickSlots[slotIndex][0] = swapId;

			short swapLevel = this.slots[equipmentIndex][2];
			this.slots[equipmentIndex][2] = this.quickSlots[slotIndex][1];
			this.quickSlots[slotIndex][1] = swapLevel;
		}
	}

	/**
	 * The bonus is removed and the item goes back into the inventory with its forge level and a
	 * count of 1; the quick slot is then cleared.
	 */
	public final void unequipSlot(int equipmentIndex) {
		applyBonus(this.quickSlots[equipmentIndex][0], this.quickSlots[equipmentIndex][1], true);

		int slotIndex;
		if ((slotIndex = findOrAddSlot(this.quickSlots[equipmentIndex][0], this.quickSlots[equipmentIndex][1])) != -1) {
			this.slots[slotIndex][1] = 1;
		}
		this.quickSlots[equipmentIndex][0] = 0;
		this.quickSlots[equipmentIndex][1] = 0;
	}

	/**
	 * Item attributes 3..8 go to stat indexes 0..5, except attribute 5, which goes to the maximum
	 * (8). Each is scaled by the forge percent, e.g. 20 with levelThresholds 50 gives 30. Removal must
	 * use the same code and level as the earlier addition to cancel exactly. Code 0 or less does
	 * nothing.
	 */
	public final void applyBonus(int code, int level, boolean remove) {
		if (code > 0) {
			if (remove){
				// Negating before the division keeps removal exact, since Java division truncates
				// toward zero: -12*125/100 is -15, matching the +15 added.
				for(int i=0; i<=5; i++ ){
					if (i==2){
						// attribute 5 raises the maximum (index 8)
						changeStat(-queryAttribute(code, 3+i, null)*(100+game.levelThresholds[level])/100
								, 8, false);
					}else{
						changeStat(-queryAttribute(code, 3+i, null)*(100+game.levelThresholds[level])/100
								, i, false);
					}
				}
			}
			else{
				for(int i=0; i<=5; i++ ) {
					if (i==2){
						changeStat(queryAttribute(code, 3+i, null)*(100+game.levelThresholds[level])/100
								, 8, false);
					}else {
						changeStat(queryAttribute(code, 3+i, null)*(100+game.levelThresholds[level])/100
								, i, false);   
					}
				} 
			}
		}
	}

	/**
	 * Panel coordinates are x,y pairs in panelCoords, so icon n uses entries 2n and 2n+1, with
	 * skills at 0..3 and consumables at 4..6.
	 */
	public final void drawHud(Graphics g) {
		//Draw Status Panel
		if (frames == null) return;

		int parts=canvas.getPartCount(canvas.uiData, 19);
		// All parts of panel sprite 19 except the last two are drawn, and paintStatBars fills
		// those same parts.
		for (int i=0;i<parts-2;i++){
			canvas.drawSprite(g,canvas.uiData, 0, 0, 19,i);
		}
		game.menu.paintStatBars(g, canvas.uiData, 19, 0, 0, parts - 2, false);

		canvas.drawSprite(g, canvas.uiData, 0, GameCanvas.screenHeight, 8, -1);

		int iconWidth = canvas.getFrameWidth(canvas.uiData, 11, 0);
		int iconHeight = canvas.getFrameHeight(canvas.uiData, 11, 0);
		int index;
		int x;
		int y;
		for (index = 0; index < 4; index++) { 
			x=game.menu.panelCoords[index<<1] + iconWidth / 2 - GameCanvas.screenWidth / 2;
			y=game.menu.panelCoords[(index<<1)+1]+ iconHeight / 2 - 5 - GameCanvas.screenHeight / 2;
			canvas.drawNumber(g, x,y,charges[index][1],8,53);
			//倒计时 
			if (cooldownActive[index]) { 
				// cooldown overlay grows with elapsed time
				short [] bounds=new short[4];
				game.canvas.getSpriteBounds(game.menu.panelCoords[(index<<1)] - GameCanvas.screenWidth / 2,
						game.menu.panelCoords[((index<<1)+1)] - GameCanvas.screenHeight / 2,
						canvas.uiData, 11, bounds, 0);
				// The clip's top edge moves down in step with elapsed cooldown: an icon height of
				// 20 at 1500 of 3000 moves it by 10, so the drawn part shrinks while the skill
				// recharges.
				bounds[1]=(short)(bounds[1]+iconHeight*Clock.elapsed(index)/
						(GameCanvas.tableValue(game.canvas.skillTable, index, 3, 0, null, false) * 1000));
				canvas.drawFrameClipped(g, canvas.uiData, 
						game.menu.panelCoords[index<<1] - GameCanvas.screenWidth / 2,
						game.menu.panelCoords[(index<<1)+1] - GameCanvas.screenHeight / 2, 11,
						index, bounds);

			} else {
				if (cooldownTimers[index] > 0) { 
					cooldownTimers[index]--;
					canvas.drawSprite(g, canvas.uiData,
							game.menu.panelCoords[index<<1] - GameCanvas.screenWidth / 2,
							game.menu.panelCoords[(index<<1)+1] - GameCanvas.screenHeight / 2, 11,
							index + 4);
				}
			}
		}
		// consumable counts
		for (index = 4; index < 4+consumables.length; index++) {
			x=game.menu.panelCoords[index<<1] + iconWidth / 2 - GameCanvas.screenWidth / 2;
			y=game.menu.panelCoords[(index<<1)+1]+ iconHeight / 2 - 5 - GameCanvas.screenHeight / 2;
			canvas.drawNumber(g, x,y,consumables[index-4][1],8,53);
		}
		// Draw opponent status
		if (target != null) { 
			// Ranged targets use the bottom-left bar with sprites 26..28; others use the
			// right-edge bar 34 above the bottom with sprites 24 and 25.
			if (target.isRangedKind()) {
				canvas.drawSprite(g,canvas.uiData, 0, GameCanvas.screenHeight, 26, -1);
				short barWidth = game.canvas.getFrameWidth(canvas.uiData, 27, -1);
				game.canvas.getFrameHeight(canvas.uiData, 27, -1);
				short[] bounds = new short[]{0, 0, 0, 0};
				game.canvas.getSpriteBounds(0, GameCanvas.screenHeight,canvas.uiData, 27, bounds, -1);
				// The bar width is proportional to health, e.g. barWidth 60 at 30 of 120 health gives 15,
				// offset by the frame's left edge.
				bounds[2]=(short)(barWidth * target.values[2] / target.values[16] + bounds[0]);
				canvas.drawFrameClipped(g, canvas.uiData, 0, GameCanvas.screenHeight,
						27, -1, bounds);
				// The portrait frame is bits 16..23 of the target's profile minus 1.
				canvas.drawSprite(g, canvas.uiData,  0, GameCanvas.screenHeight,
						28, (target.profile >> 16 & 0xFF) - 1);
			} else {
				int barY = GameCanvas.screenHeight - 34;
				int barParts=canvas.getPartCount(canvas.uiData, 24);
				for (int i=0;i<barParts-1;i++){
					canvas.drawSprite(g, canvas.uiData, GameCanvas.screenWidth, barY+0, 24, i);
				}

				short barWidth = this.game.canvas.getFrameWidth(canvas.uiData, 24, barParts-1);
				this.game.canvas.getFrameHeight(this.canvas.uiData, 24, barParts-1);

				short[] bounds = new short[]{0, 0, 0, 0};
				this.game.canvas.getSpriteBounds(GameCanvas.screenWidth, barY+0, this.canvas.uiData, 24, bounds, barParts-1);
				bounds[2] = ((short)(barWidth * this.target.values[2] / this.target.values[16] + bounds[0]));
				this.canvas.drawFrameClipped(g, this.canvas.uiData, GameCanvas.screenWidth, barY+0, 24, barParts-1, bounds);

				//Draw opponent Image
				this.canvas.drawSprite(g, this.canvas.uiData, GameCanvas.screenWidth, barY+0, 25, ((this.target.profile >> 16) & 0xFF) - 1);
			}

			// The post-decrement means a value of 3 keeps the target shown for four draws before
			// it is cleared.
			if (this.displayFrames-- == 0) {
				this.target = null;
			}
		}
	}

	/**
	 * Restarts the animation at frame 0 with its hit box, and picks a random direction for values
	 * above 3. With no frames, state[5] becomes -1, which draw and isFinished treat as no
	 * animation.
	 */
	public final void setAction(int direction, int action) {
		if (direction > 3) {
			direction = MapScene.randomInt(4);
		}
		state[3] = 0;
		setFacing(direction);
		attrs[8] = (byte) direction;
		attrs[9] = (byte) action;
		if (frames == null) {
			state[5] = -1;
			return;
		}
		// action 4 cycles through the attack animations
		if (attrs[9] == 4) {
			// For example, chargeCount 6 selects animation 6, so held attacks cycle through 4..7.
			state[5] = (short) (attrs[9] + chargeCount % 4);
		} else {
			state[5] = (short) attrs[9];
		}
		state[9] = 0;
		loadHitBox(state[5], state[9]);
	}

	/**
	 * Advances the animation frame, applies overlay hits, runs the current action's rule, then
	 * reads keys while idle or walking. It returns true only when movement meets a unit with no
	 * frames, or a flag 4 unit after a map event has been queued.
	 */
	public final boolean update(int tick) {
		int kindValue = kind;
		boolean frameAdvanced = false;
		animDone = false;
		if (this.state[5] >= 0 && frames != null) {
			this.state[3] = 0;
			int length = frames[this.state[5]].length;
			if (this.state[9] + 1 < length) {
				this.state[9]++;
			} else {
				this.state[9] = 0;
				animDone = true;
			}
			loadHitBox(this.state[5], this.state[9]);
			game.dirtyFlags |= 5;
			frameAdvanced = true;
			// Overlay hits land when interval is under 2 or state[4] is a multiple of it; a timer
			// low nibble of 3 with speedFactor 2 gives every sixth count.
			int interval = (timer & 0xf) * speedFactor;
			if (overlay != null && (interval < 2 || this.state[4] % interval == 0)) {
				attackTargets(true, getStat(0), skillIndex);
				this.state[4] = 0;
				int effectLength = overlay.length;
				if (attrs[17] + 1 < effectLength) {
					attrs[17]++;
				} else {
					overlay = null;
					attrs[17] = 0;
				}
				game.dirtyFlags |= 5;
			}
			if (attrs[9] != 4) {
				holdTicks++;
				if (holdTicks >= 3) {
					holdTicks = 0;
					chargeCount = 0;
				}
			}
		}
		switch (attrs[9]) {
			// attrs[4] counts down; if it is still positive when the animation ends, the hero
			// waits in action 14, and non-player kinds pick their next action.
			case 0:
				if (attrs[4] > 0) {
					attrs[4]--;
				}
				if (animDone) {
					if (attrs[4] > 0) {
						setAction(attrs[8], 14);
						break;
					}
					if (kindValue > 0) {
						chooseAction(kindValue);
					}
				}
				break;
			// Probes 12 ahead: the player stops on a frameless unit or raises event 4 on a flag 4
			// unit, while other kinds face a shuffled direction and attack.
			case 1:
				if (frames != null) {
					Unit other;
					if ((other = game.findUnitAt(this, 12, true)) != null && other != this) {
						if (kindValue == 0) {
							if (other.frames == null) {
								return true;
							}
							if (other.hasFlag(4)) {
								MapEvent event = new MapEvent(other.attrs[7], 4, game.entityState(-1, other.attrs[7], 0, false), other);
								game.pendingEvents.addElement(event);
								game.counterOp(0, 14, true);
								return true;
							}
						} else {
							byte[] direction = {0, 0, 0, 0};
							shuffleDirections(direction, game.player.state[0], game.player.state[1]);
							setAction(direction[0], 4);
						}
					}
				}
				if (animDone && kindValue != 0) {
					chooseAction(kindValue);
				}
				break;
			// Actions without their own case, including attacks 4..7 and skills 9 and 10, hit
			// through the current frame's hit box when it has area; action 4 passes skill -1, the
			// others their action minus 9.
			default:
				if (frameAdvanced && hitRight - hitLeft != 0 && hitBottom - hitTop != 0) {
					attackTargets(true, getStat(0), attrs[9] == 4 ? -1 : attrs[9] - 9);
				}
				// falls through
			case 2:
				if (animDone) {
					chooseAction(kindValue);
				}
				break;
			// die runs when the death animation ends.
			case 3:
				if (animDone) {
					die();
				}
				break;
			// The dash moves 10 toward the facing each frame unless a unit blocks it, updating the
			// map cell and, for the player, the camera; it returns to idle at the end.
			case 8:
				if (frames != null) {
					short[] next = game.offsetPosition(this.state[0], this.state[1], 10, attrs[8]);
					short nextX = next[0];
					short nextY = next[1];
					Unit other;
					if ((other = game.findUnitAt(this, 10, true)) != null && other != this) {
						if (other.frames == null) {
							return true;
						}
						if (other.hasFlag(4)) {
							MapEvent event = new MapEvent(other.attrs[7], 4, game.entityState(-1, other.attrs[7], 0, false), other);
							game.pendingEvents.addElement(event);
							game.counterOp(0, 14, true);
							return true;
						}
						if (other.frames == null) {
							other = null;
						}
					}
					if (other == null) {
						this.state[0] = nextX;
						this.state[1] = nextY;
						short[] cell = game.locate(this.state[0], this.state[1], null, true);
						attrs[0] = (byte) cell[0];
						attrs[1] = (byte) cell[1];
						if (kindValue == 0) {
							game.scrollCamera(this.state[0], this.state[1], false, false, game.busy ? 0 : facing == 0 ? 1 : 2);
						}
						game.dirtyFlags |= 6;
					}
				}
				if (animDone) {
					setAction(attrs[8], 0);
				}
				break;
			// The body is hidden and overlay effects run; at the end, skillIndex 0 or 1 selects
			// the unit that spawnUnit creates.
			case 11:
			case 12:
				bodyVisible = false;
				overlayMode = true;
				if (animDone) {
					bodyVisible = true;
					skillIndex = attrs[9] - 11;
					spawnUnit(0, skillIndex + 2, skillIndex + 13, attrs[8], true);
					chooseAction(kindValue);
				}
				break;
			// Waits while attrs[4] counts down, then returns to idle.
			case 14:
				if (attrs[4] > 0) {
					attrs[4]--;
					break;
				}
				setAction(attrs[8], 0);
				break;
		}
		// input handling while standing or walking
		if (attrs[9] < 2) {
			boolean advanced = frameAdvanced;
			if (8 != attrs[9]) {
				if (!game.canvas.isAnyKeyDown()) {
					if (advanced && attrs[9] != 0) {
						setAction(attrs[8], 0);
					}
				} else if (attrs[9] != 14) {
					int command = -1;
					// A press starts attack action 4; holding the key is handled below, where the
					// attack continues and chargeCount rises.
					if (game.canvas.isKeyPressed(5) || game.canvas.isKeyPressed(12)) {
						setAction(attrs[8], 4);
						if (!game.canvas.isAnyKeyDown()) {
							game.canvas.clearInput();
						}
					}
					if (!game.canvas.isKeyDown(5) && !game.canvas.isKeyDown(12)) {
						if (game.canvas.isKeyPressed(1) || game.canvas.isKeyPressed(3)
								|| game.canvas.isKeyPressed(7) || game.canvas.isKeyPressed(9)) {
							// Keys 1, 3, 7 and 9 map through slotKeys to skills 0..3, giving
							// actions 9..12; keys 7 and 9 also reset the falling effects.
							int skill = -1;
							if (game.canvas.isKeyPressed(1)) {
								skill = slotKeys[0];
							} else if (game.canvas.isKeyPressed(3)) {
								skill = slotKeys[1];
							} else if (game.canvas.isKeyPressed(7)) {
								skill = slotKeys[2];
								projectiles.removeAllElements();
								for (int i = 0; i < 3; i++) {
									projectiles.addElement(new int[]{GameCanvas.screenHeight / 4 * i + GameCanvas.screenHeight / 6
											+ MapScene.randomInt(GameCanvas.screenHeight / 4), 0, 15 + MapScene.randomInt(3)});
								}
								bodyVisible = false;
							} else if (game.canvas.isKeyPressed(9)) {
								skill = slotKeys[3];
								projectiles.removeAllElements();
								for (int i = 0; i < 3; i++) {
									projectiles.addElement(new int[]{GameCanvas.screenHeight / 4 * i + GameCanvas.screenHeight / 6
											+ MapScene.randomInt(GameCanvas.screenHeight / 4), 0, 15 + MapScene.randomInt(3)});
								}
								bodyVisible = false;
							}
							if (skill != -1) {
								// The cooldown and charge checks are skipped when moveMode is 3; a
								// successful use spends a charge and restarts that skill's timer.
								if (game.moveMode != 3 && cooldownActive[skill]) {
									game.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 2));
								} else if (game.moveMode != 3 && charges[skill][1] <= 0) {
									game.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 1));
								} else {
									charges[skill][1]--;
									Clock.restart(skill);
									cooldownTimers[skill] = 0;
									cooldownActive[skill] = true;
									setAction(attrs[8], skill + 9);
								}
							}
						} else if (game.canvas.isKeyPressed(10)) {
							if (slotKeys[4] != -1) {
								useConsumable(slotKeys[4]);
							}
						} else if (game.canvas.isKeyPressed(0)) {
							if (slotKeys[5] != -1) {
								useConsumable(slotKeys[5]);
							}
						} else if (game.canvas.isKeyPressed(11)) {
							if (slotKeys[6] != -1) {
								useConsumable(slotKeys[6]);
							}
						} else if (game.canvas.isKeyPressed(4) || game.canvas.isKeyPressed(15)) {
							command = 7;
							idleTicks = 0;
							comboCount = 0;
						} else if (game.canvas.isKeyPressed(8) || game.canvas.isKeyPressed(14)) {
							command = 4;
							idleTicks = 0;
							comboCount = 0;
						} else if (game.canvas.isKeyPressed(2) || game.canvas.isKeyPressed(13)) {
							command = 6;
							idleTicks = 0;
							comboCount = 0;
						} else if (game.canvas.isKeyPressed(6) || game.canvas.isKeyPressed(16)) {
							command = 5;
							idleTicks = 0;
							comboCount = 0;
						} else if (game.canvas.isKeyDown(4) || game.canvas.isKeyDown(15)) {
							command = 3;
							comboCount++;
						} else if (game.canvas.isKeyDown(8) || game.canvas.isKeyDown(14)) {
							command = 0;
							comboCount++;
						} else if (game.canvas.isKeyDown(2) || game.canvas.isKeyDown(13)) {
							command = 2;
							comboCount++;
						} else if (game.canvas.isKeyDown(6) || game.canvas.isKeyDown(16)) {
							command = 1;
							comboCount++;
						}
					} else {
						holdTicks = 0;
						setAction(attrs[8], 4);
						chargeCount++;
					}
					if (command >= 0) {
						if (command >= 4) {
							// a second press of the same direction dashes
							if (lastCommand == command) {
								lastCommand = -1;
								setAction(command - 4, 8);
							} else {
								lastCommand = command;
							}
							this.state[9] = 1;
							game.dirtyFlags |= 5;
						} else {
							// A held direction first turns the hero and scrolls the camera; once
							// the facing matches, walking starts at frame 1.
							if (attrs[8] != command) {
								setAction(command, attrs[9]);
								game.scrollCamera(this.state[0], this.state[1], false, false, game.busy ? 0 : facing == 0 ? 1 : 2);
							} else if (attrs[9] != 1) {
								setAction(command, 1);
								this.state[9] = 1;
								game.dirtyFlags |= 5;
							}
							if (comboCount > 4) {
								lastCommand = command;
							}
						}
					} else {
						lastCommand = command;
					}
				}
				// Each idle or walk tick counts toward closing the double-tap window after 4
				// ticks.
				if (idleTicks++ >= 4) {
					lastCommand = -1;
				}
			}
		}
		this.state[3]++;
		return false;
	}

	/**
	 * After the sprite, draws a key hint at the hero's screen position for each set bit of
	 * buttonMask; bits 0..20 use their own frame and bits 21..25 reuse frames 5, 2, 8, 4 and 6.
	 */
	public final void draw(Graphics g, short[] clip) {
		super.draw(g, clip);	//画人物精灵

		if (state[5]<0) return;
		if ((this.frames!=null) && (this.paused)) return;

		int x = this.state[0] + this.game.viewState[6] - this.game.shakeX;
		int y = this.state[1] + this.game.viewState[7] - this.game.shakeY;
		// key hints for the pressed buttons
		if ((MapScene.buttonMask != 0)&&(game.moveMode!=-1)) {
			for (int i = 0; i < 26; i++) {
				int bit = MapScene.buttonMask >> i & 1;

				if (bit == 1) {
					if (i<21) {
						game.canvas.drawSprite(g, game.canvas.keyHintSprite, x, y, i, -1);
					} else {
						switch (i) {
						case 21:
							game.canvas.drawSprite(g, game.canvas.keyHintSprite, x, y, 5, -1);
							break;
						case 22:
							game.canvas.drawSprite(g, game.canvas.keyHintSprite, x, y, 2, -1);
							break;
						case 23:
							game.canvas.drawSprite(g, game.canvas.keyHintSprite, x, y, 8, -1);
							break;
						case 24:
							game.canvas.drawSprite(g, game.canvas.keyHintSprite, x, y, 4, -1);
							break;
						case 25:
							game.canvas.drawSprite(g, game.canvas.keyHintSprite, x, y, 6, -1);
							break;
						}

					}
				}
			}
		}
	}

	/**
	 * Draws each effect centred horizontally at its y, clamping the frame index to the last frame
	 * of its set.
	 */
	public final void drawProjectiles(Graphics g,short[] clip)
	{
		if(paused) return;
		for (int i=0;i<projectiles.size();i++){
			int projectile[]=(int[])projectiles.elementAt(i);
			int frame=Math.min(projectile[1], frames[projectile[2]].length-1);
			game.canvas.drawSprite(g, frames[projectile[2]],  GameCanvas.screenWidth >> 1, projectile[0], frame, -1, clip, false, false, false);
		}
	}

	public final void drawOverlay(Graphics g, short[] clip) 
	{
		if (paused) return;
	}

	/**
	 * Reports finished when there is no animation or the hero is in death action 3.
	 */
	public final boolean isFinished(boolean strict)
	{
		if (state[5]<0) {
			return true;
		}
		if (attrs[9]==3) {
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Health of 50 out of 200 is 25%, so the first consumable row with a count is used; with warn
	 * set and nothing used, the message shows once until warned is cleared.
	 */
	private void tryUsePotion(boolean warn)
	{
		// only below 30% health
		if (values[2]*100/values[8]>=30){
			return;
		}
		boolean used=false;
		for (int i=0;i<consumables.length;i++){
			if (consumables[i][1]>0){
				useConsumable(i);
				used=true;
				break;
			}
		}
		if (!warned&&warn&&used==false) { //只提示一次 
			warned=true;
			game.messageBox.show(
					GameCanvas.getLabel(GameCanvas.labels[16],9)
					);
		}
	}

	public final int takeDamage(int damage,int attackerCode) {
		// Every hit does at least 1 damage. With saveEnabled the damage is not capped, so health
		// can go below 0 and the death action follows.
		if (damage <= 0)   damage = 1;

		if (damage > values[2]){
			if (MapScene.saveEnabled){
				tryUsePotion(false);
			}else{
				// Without saveEnabled the damage is capped to remaining health, so the returned
				// value equals the health actually lost.
				damage = values[2];
			}
		}
		// In lastMode 1 each hit is counted in statCounters[1].
		if(game.lastMode==1){
			game.statCounters[1]++;
		}
		values[2] -= damage;
		// After the hit a potion is tried again, this time allowing the one-time warning.
		if (MapScene.saveEnabled){
			tryUsePotion(true);
		}
		// The damage is kept in state[7]; then health of 0 or less starts death action 3,
		// otherwise hurt action 2.
		state[7] =(short) (damage);
		if (values[2] <= 0) {
			setAction(this.attrs[8], 3);
		} else {
			setAction(this.attrs[8], 2);
		}
		return damage;
	}

	public final  int getMoveRange() {
		return 12;
	}

}
