/*
 * Models the player-controlled fighter: its numbered stat array with linked side effects,
 * inventory and equipment rows, skill charges and cooldowns, input handling, HUD drawing and
 * persistence. loadLevel fills stats from one row of the screen's stat table, passing every value
 * through updateStat so that caps, level growth and linked stats apply exactly as they would in
 * play. On each tick, update handles death, regeneration, skill cooldown expiry and the background
 * effects. updateAction advances the animation, applies hits and turns key presses into actions
 * through setAction. The inventory arrays are static, so all instances share them, and save and
 * load must write and read their fields in the same order.
 */
package game.combat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import zjq.game.GameState;
import zjq.game.PendingEvent;
import zjq.game.Screen;
import zjq.timer.Clock;

/**
 * Stat indices used here: 2 is current health, kept between 0 and 8, its maximum. 7 is the level,
 * capped at 99, and 9 the cost of the next level. 20 holds pooled points that are converted into
 * levels. 11 to 13 are per-level growth added to stats 0, 1 and 8. 18 and 19 form a second capped
 * pair. Stat 0 is the damage passed to applyHit.
 */
public final class Hero extends Unit {
    private Screen screen;
    /**
     * Maps the seven key groups to rows. Entries 0 to 3 are skill rows, used as indices into
     * potions, slotActive and timers 0 to 3. Entries 4 to 6 are consumable rows passed to
     * usePotion.
     */
    private static int[] slotKeys;
    /**
     * Number of inventory rows allocated by the static initializer and by loadLevel.
     */
    private static int slotCapacity;
    /**
     * How many slots rows isFull, stackItem and compactSlots scan. swapSlot rejects indices at or
     * above it. Saved and restored by save and load.
     */
    public static int slotCount;
    /**
     * Inventory rows of {item id, count, level}. An id of 0 marks a free row for stackItem and
     * isFull, while compactSlots judges a row empty by a count of 0.
     */
    public static short[][] slots;
    /**
     * Three equipment cells of {item id, level}. The item's stat bonus applies while it sits here
     * and is removed when it leaves.
     */
    public static short[][] equipped;
    /**
     * Three rows of {item id, count} for type-5 items, spent by usePotion and shown in HUD cells 4
     * to 6.
     */
    public static short[][] consumables;
    /**
     * Four rows of {item id, count} for type-4 items. The count is the charge spent each time the
     * matching skill is cast, and it is drawn on the four skill cells.
     */
    public static short[][] potions;
    /**
     * True while skill i's timer runs. Set when the skill is cast, and cleared in update once the
     * skill table's cooldown has elapsed.
     */
    private boolean[] slotActive;
    /**
     * Frames left to draw the ready flash on a skill cell. update sets it to 2 when a cooldown
     * ends, and draw counts it down.
     */
    private byte[] slotCooldown;
    /**
     * Seven bonus values. Entry 5 is added to stat 19 every 15 ticks, and entry 6 is a percentage
     * boost read by getStat(1). load backs out the stat effects of entries 0, 1 and 5 before it
     * reads.
     */
    public int[] modifiers;
    public boolean needsRefresh;
    public int score;
    /**
     * Length in milliseconds of the cycle measured by timer 12. tickTimer caps the timer at this
     * value, and save stores the timer modulo it.
     */
    public static long resetInterval;
    /**
     * Counts completed timer-12 cycles; tickTimer never raises it above 1.
     */
    public int rounds;
    /**
     * The last direction press (4 to 7) waiting for a repeat that triggers a dash, or -1.
     */
    private int lastMove;
    /**
     * Calls since the last direction press; when it reaches 4 the remembered press is dropped.
     */
    private int idleFrames;
    /**
     * Consecutive calls with a direction held; above 4 the held direction overwrites lastMove.
     */
    private int streak;
    /**
     * Unit whose health bar draw shows; cleared when overlayTimer runs out.
     */
    Unit target;
    /**
     * Draw calls left before target is cleared, decremented once per draw while a target is set.
     */
    int overlayTimer;

    public int[] skillOrder;

    public boolean cycleEnded;

    /**
     * Attack presses in the current combo. setAction picks attack animation 4 + comboCount % 4,
     * and updateAction zeroes the count after three frame delays without attacking.
     */
    private int comboCount;

    /**
     * Calls spent outside the attack action, compared with three times the frame delay to end a
     * combo.
     */
    private int idleTicks;

    /**
     * When true, update ages and reseeds the background effects; cast actions 11 and 12 switch it
     * on.
     */
    public boolean spawnEffects;

    public int pendingEvent;
    /**
     * Background effect entries of int[]{y, frame, animation index}. They are advanced in update
     * and drawn by drawEffects at the screen's horizontal centre.
     */
    private Vector effects;

    /**
     * Set once the low-health message has been shown, so it appears only once; addItem clears it
     * when a type-5 item is picked up.
     */
    private boolean lowHealthWarned;

    /**
     * Only per-instance state is set here. The static inventory rows keep whatever they already
     * hold, and stats and equipment are filled later by loadLevel.
     */
    public Hero(GameState game) {
        super(game, 0, 0);
        int[] weights = new int[]{100, 100, 50, 20, 10};
        this.slotActive = new boolean[4];
        this.slotCooldown = new byte[4];
        this.modifiers = new int[7];
        this.needsRefresh = false;
        this.score = 0;
        this.rounds = 0;
        this.lastMove = -1;
        this.idleFrames = 0;
        this.streak = 0;
        this.target = null;
        this.overlayTimer = 0;
        this.skillOrder = new int[]{0, 1, 2, 3, 4};
        this.cycleEnded = false;
        this.comboCount = 0;
        this.idleTicks = 0;
        this.spawnEffects = false;
        this.pendingEvent = 0;
        this.effects = new Vector();
        this.lowHealthWarned = false;
        this.aiMode = 0;
        this.screen = game.screen;
    }

    /**
     * Rebuilds the hero from the given row of the stat table. Only slots and equipped are
     * reallocated, so consumable ids are rewritten below while their counts carry over.
     */
    public final void loadLevel(int row) {
        slots = new short[slotCapacity][3];
        slotCount = slotCount;
        equipped = new short[3][2];
        this.modifiers = new int[7];
        this.game.tracker.reset();
        this.screen.loadTable(0, this.screen.statTable);
        this.screen.statTable.elementAt(1);
        this.stats = new int[24];

        // Growth fields 11 to 13 are read first, because writing the level from field 7 below adds
        // them once per gained level.
        for(int field = 11; field < 14; field++) {
            this.updateStat(Screen.readField(this.screen.statTable, row, field, 0, (String[])null, false), field, false);
        }

        // The type-4 and type-5 item lists index potions (4 rows) and consumables (3 rows)
        // directly, so they must not be longer than those arrays.
        Vector itemIds = this.itemsOfType(4);

        int n;
        for(n = 0; n < itemIds.size(); ++n) {
            potions[n][0] = ((Integer)itemIds.elementAt(n)).shortValue();
        }

        itemIds = this.itemsOfType(5);

        for(n = 0; n < itemIds.size(); ++n) {
            consumables[n][0] = ((Integer)itemIds.elementAt(n)).shortValue();
        }

        itemIds.removeAllElements();

        // Starting skill charges come from fields 14 to 17, one per potions row.
        for(n = 14; n <= 17; ++n) {
            potions[n - 14][1] = (short)Screen.readField(this.screen.statTable, row, n, 0, (String[])null, false);
        }

        // For field 2 the value is first written to stat 8, so the following write to stat 2 is
        // not clamped against a zero maximum. Field 7 goes through the level branch of updateStat.
        // Starting from 0, writing level 5 counts 4 gained levels, so growth stats 11 to 13 are
        // added four times and health is refilled.
        for(n = 0; n <= 7; ++n) {
            if (n == 2) {
                this.updateStat(Screen.readField(this.screen.statTable, row, n, 0, (String[])null, false), 8, false);
            }

            this.updateStat(Screen.readField(this.screen.statTable, row, n, 0, (String[])null, false), n, false);
        }

        this.stats[9] = costForLevel(this.stats[7]);

        // Fields 8 to 10 give the starting equipment ids. Their level column is still 0 from the
        // new array, so applyBonus scales by levelBonus[0].
        for(n = 8; n < 11; ++n) {
            equipped[n - 8][0] = (short)Screen.readField(this.screen.statTable, row, n, 0, (String[])null, false);
            this.applyBonus(equipped[n - 8][0], equipped[n - 8][1], false);
        }

        this.screen.loadTable(4, this.screen.skillTable);
        this.screen.statTable.removeAllElements();

        // Modifiers end at zero, so no bonus from an earlier session survives into the new stats.
        for(n = 0; n < this.modifiers.length; ++n) {
            this.modifiers[n] = 0;
        }

        this.needsRefresh = false;

        this.pendingEvent = 0;
        // Resets the stored last damage, and the flag that decides whether takeDamage shows its
        // 6-frame flash.
        this.shortState[7] = 0;
        this.shortState[8] = 0;
        // Reapplies the current direction and action so the animation frame is rebuilt, then
        // restarts all 18 timers through initIcons, including the skill cooldowns and timer 12.
        this.setAction(this.byteState[8], this.byteState[9]);
        this.initIcons();
    }

    /**
     * Reloads from row 0 of the stat table.
     */
    public final void restart() {
        this.loadLevel(0);
    }

    /**
     * Empties the world's object and effect lists, then resets the player and every other unit
     * through GameState.resetUnit.
     */
    public final void clearWorld() {
        this.game.objects.removeAllElements();
        this.game.effects.removeAllElements();
        this.game.resetUnit(this.game.player);

        for(int i = 0; i < this.game.units.size(); ++i) {
            this.game.resetUnit((Unit)this.game.units.elementAt(i));
        }

    }

    /**
     * Runs once per game tick. With health at or below zero, it either shows the final dialog
     * after a 200 ms pause (no continues left) or restarts the level. Otherwise it runs the
     * per-tick upkeep below.
     */
    public final void update() {
        if (this.getStat(2) <= 0) {
            if (this.screen.continues == 0) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.screen.resetInput();
                this.screen.showDialog(Screen.text(Screen.texts[4], 15), null, 1, 16);
            } else {
                this.screen.resetInput();
                this.game.restartLevel();
            }

        } else {
            int n;
            if (this.spawnEffects) {
                // Walks backwards so removeElementAt does not skip the entry that slides into the
                // removed index. An entry is dropped once its frame passes the end of its
                // animation.
                for(n = this.effects.size() - 1; n >= 0; --n) {
                    int[] effect = (int[])this.effects.elementAt(n);
                    ++effect[1];
                    if (effect[1] >= this.animations[effect[2]].length) {
                        this.effects.removeElementAt(n);
                    }
                }

                // On even frames, three new entries are added, one per vertical band. With a
                // height of 320, band n starts at 80 * n + 53 plus an offset from
                // GameState.random(80). Each entry gets animation index 15 plus
                // GameState.random(3).
                if (this.screen.frame % 2 == 0) {
                    for(n = 0; n < 3; ++n) {
                        this.effects.addElement(new int[]{Screen.height / 4 * n + Screen.height / 6 + GameState.random(Screen.height / 4), 0, 15 + GameState.random(3)});
                    }
                }
            }

            // Regeneration: modifiers[5] is added to stat 19 on every fifteenth tick of counter 0,
            // and updateStat keeps the result within stat 18.
            if (this.modifiers[5] > 0 && GameState.ticks[0] % 15 == 0) {
                this.updateStat(this.modifiers[5], 19, false);
            }

            // skills whose cooldown has run out become available again
            for(int i = 0; i < 4; ++i) {
                // Cooldown length is field 3 of skill row i, in seconds. With 5 there, the skill
                // frees up once timer i passes 5000 ms, and the ready flash is queued for two
                // draws.
                if (this.slotActive[i] && Clock.elapsed(i) > Screen.readField(this.game.screen.skillTable, i, 3, 0, (String[])null, false) * 1000) {
                    this.slotActive[i] = false;
                    this.slotCooldown[i] = 2;
                }
            }

            this.tickTimer();
        }
    }

    /**
     * Restores the state written by save, reading fields in exactly the same order. The stat
     * effects of modifiers 5, 0 and 1 are removed first, and modifiers[5] goes through stat 22,
     * which doubles it into stat 0. With a value of 3, stat 22 drops by 3 and stat 0 by 6. The
     * loaded array then replaces all seven modifiers.
     */
    public final void load(DataInputStream stream) throws IOException {
        int delta = -this.modifiers[5];
        this.updateStat(delta, 22, false);
        delta = -this.modifiers[0];
        this.updateStat(delta, 0, false);
        delta = -this.modifiers[1];
        this.updateStat(delta, 1, false);
        this.modifiers[5] = 0;
        this.modifiers[0] = 0;
        this.modifiers[1] = 0;
        super.load(stream);
        this.game.tracker.load(stream);
        slotCount = stream.readInt();

        int n;
        // Each row is replaced by the array read from the stream, so the row counts of the static
        // arrays must match those at save time. Type code 2 reads the short rows, and 1 reads the
        // int arrays.
        for(n = 0; n < slots.length; ++n) {
            slots[n] = (short[])Screen.readArray(stream, 0, 2);
        }

        for(n = 0; n < equipped.length; ++n) {
            equipped[n] = (short[])Screen.readArray(stream, 0, 2);
        }

        for(n = 0; n < potions.length; ++n) {
            potions[n] = (short[])Screen.readArray(stream, 0, 2);
        }

        for(n = 0; n < consumables.length; ++n) {
            consumables[n] = (short[])Screen.readArray(stream, 0, 2);
        }

        this.modifiers = (int[])Screen.readArray(stream, 0, 1);
        this.skillOrder = (int[])Screen.readArray(stream, 0, 1);
        this.rounds = stream.readInt();
        // Timer 12 resumes from the saved offset within its cycle.
        Clock.set(12, stream.readInt());
    }

    /**
     * Writes the unit state, the tracker and slotCount. Then come the inventory, equipment, skill
     * and consumable rows, the modifiers, the skill order, rounds and the timer offset; load reads
     * them back in this order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        this.game.tracker.save(stream);
        stream.writeInt(slotCount);

        int i;
        for(i = 0; i < slots.length; ++i) {
            Screen.writeArray(stream, slots[i], 2);
        }

        for(i = 0; i < equipped.length; ++i) {
            Screen.writeArray(stream, equipped[i], 2);
        }

        for(i = 0; i < potions.length; ++i) {
            Screen.writeArray(stream, potions[i], 2);
        }

        for(i = 0; i < consumables.length; ++i) {
            Screen.writeArray(stream, consumables[i], 2);
        }

        Screen.writeArray(stream, this.modifiers, 1);
        Screen.writeArray(stream, this.skillOrder, 1);
        stream.writeInt(this.rounds);
        // Stored modulo resetInterval, so a timer held at the 60000 ms cap saves as 0, and 75000
        // would save as 15000.
        stream.writeInt((int)(Clock.elapsed(12) % resetInterval));
    }

    /**
     * Only writes byteState[5]; unlike setAction it neither turns the sprite nor changes
     * byteState[8].
     */
    public final void setDirection(int d) {
        this.byteState[5] = (byte)d;
    }

    /**
     * Stat 1 is scaled by modifiers[6] percent: 50 with a modifier of 20 gives 50 * 120 / 100 =
     * 60. Every other index returns the stored value unchanged.
     */
    public final int getStat(int index) {
        int value;
        switch(index) {
            case 1:
            value = this.stats[index] * (100 + this.modifiers[6]) / 100;
            break;
            case 3:
            case 4:
            case 26:
            value = this.stats[index];
            break;
            default:
            value = this.stats[index];
        }

        return value;
    }

    public final void addStat(int value, int index) {
        this.updateStat(value, index, false);
    }

    /**
     * Adds value to stats[index], or sets it when set is true, then applies the rules tied to that
     * index. These rules clamp the health pairs, apply level-up growth, convert pooled points into
     * levels and spread attribute points to linked stats. Several branches call back into this
     * method, so one call can change many entries.
     */
    public final void updateStat(int value, int index, boolean set) {
        if (set) {
            this.stats[index] = value;
        } else {
            this.stats[index] += value;
        }

        switch(index) {
            // Health stays within 0 and its maximum; lowering the maximum below current health
            // pulls health down with it.
            case 2:
            case 8:
            if (this.stats[2] > this.stats[8]) {
                this.stats[2] = this.stats[8];
            } else if (this.stats[2] < 0) {
                this.stats[2] = 0;
            }
            break;
            case 7:
            // When the level before the change was above 0, every added level counts; otherwise
            // one fewer does, so raising 0 to 1 grants no growth. Levels above 99 are trimmed: 98
            // plus 3 counts 3 - 2 = 1 gained level and ends at 99.
            int gained = this.stats[index] - value > 0 ? value : value - 1;
            if (this.stats[7] > 99) {
                gained -= this.stats[7] - 99;
                this.stats[7] = 99;
            }

            this.game.tracker.update(0, 0, false);
            this.stats[9] = costForLevel(this.stats[7]);

            // Each gained level adds growth stats 11, 12 and 13 to stats 0, 1 and 8. Afterwards,
            // health and stat 19 are refilled to their maximums and needsRefresh is raised.
            for(int n = 0; n < gained; ++n) {
                this.updateStat(this.stats[11], 0, false);
                this.updateStat(this.stats[12], 1, false);
                this.updateStat(this.stats[13], 8, false);
            }

            this.stats[2] = this.stats[8];
            this.stats[19] = this.stats[18];
            this.needsRefresh = true;
            break;
            case 18:
            // Stat 19 is kept between 0 and stat 18, the same way health is kept against stat 8.
            case 19:
            if (this.stats[19] > this.stats[18]) {
                this.stats[19] = this.stats[18];
            } else if (this.stats[19] < 0) {
                this.stats[19] = 0;
            }
            break;
            case 20:
            // Spends pooled points on levels while they cover the next cost. From level 0 with 60
            // points, cost 8 leaves 52 at level 1, and cost 18 leaves 34 at level 2. Cost 32 then
            // leaves 2 at level 3, and 2 is below the next cost of 50, so the loop stops.
            while(this.stats[7] < 99 && this.stats[20] > 0 && this.stats[20] >= costForLevel(this.stats[7])) {
                this.stats[20] -= costForLevel(this.stats[7]);
                this.updateStat(1, 7, false);
            }
            break;
            case 21:
            // One point adds 8 to both maximum health and health. The maximum is raised first so
            // the health write is not clamped.
            this.updateStat(value << 3, 8, false);
            this.updateStat(value << 3, 2, false);
            break;
            // Stat 22 doubles into stat 0. Stat 23 adds ten times to stat 3 and once to stat 1.
            // Stat 24 adds five times to stats 18 and 19.
            case 22:
            this.updateStat(value << 1, 0, false);
            break;
            case 23:
            this.updateStat(value * 10, 3, false);
            this.updateStat(value, 1, false);
            break;
            case 24:
            this.updateStat(value * 5, 18, false);
            this.updateStat(value * 5, 19, false);
            this.updateStat(value, 32, false);
            break;
            default:
            break;
        }

    }

    /**
     * Points needed for the next level are 2 * (level + 2)^2: 8 at level 0, 50 at level 3 and
     * 20000 at level 98.
     */
    private static int costForLevel(int level) {
        return 2 * (level + 2) * (level + 2);
    }

    /**
     * Restarts timers 0 to 17, a range that covers the four skill cooldowns and timer 12.
     */
    public final void initIcons() {
        for(int i = 0; i < 18; ++i) {
            int ix = i;
            Clock.restart(i);
        }
    }

    /**
     * Pauses the same 18 timers; reloadIcons resumes them.
     */
    public final void clearIcons() {
        for(int i = 0; i < 18; ++i) {
            Clock.pause(i);
        }
    }

    public final void reloadIcons() {
        for(int i = 0; i < 18; ++i) {
            Clock.resume(i);
        }
    }

    /**
     * Once timer 12 reaches resetInterval, it is pinned there and rounds goes from 0 to 1; later
     * cycles leave rounds at 1.
     */
    public final void tickTimer() {
        long len = Clock.elapsed(12);
        if (Clock.elapsed(12) >= resetInterval) {
            Clock.set(12, resetInterval);
            if (this.rounds < 1) {
                ++this.rounds;
            }
        }
    }

    /**
     * True only when every one of the first slotCount rows has a nonzero id; with slotCount 0 it
     * returns true.
     */
    public static boolean isFull() {
        for(int i = 0; i < slotCount; ++i) {
            if (slots[i][0] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Spends one from an inventory row; -1 means no row and is ignored. When the count reaches 0,
     * the id and level are cleared, which frees the row for stackItem, while the count stays at 0
     * or below.
     */
    public static void consumeSlot(int slot) {
        if (slot != -1) {
            slots[slot][1]--;
            if (slots[slot][1] <= 0) {
                slots[slot][0] = 0;
                slots[slot][2] = 0;
            }

        }
    }

    /**
     * Routes a picked-up item by its table type. Type 4 and 5 items only add to an existing row
     * with the same id, returning that row, or -1 when none matches. Other types go into the
     * inventory through stackItem.
     */
    public final int addItem(int itemId, int itemLevel) {
        switch(this.itemType(itemId)) {
            case 4:
            for(int n = 0; n < potions.length; ++n) {
                if (itemId == potions[n][0]) {
                    potions[n][1]++;
                    return n;
                }
            }

            return -1;
            case 5:
            for(int n = 0; n < consumables.length; ++n) {
                if (itemId == consumables[n][0]) {
                    consumables[n][1]++;
                    // A new type-5 item re-arms the one-time low-health message.
                    this.lowHealthWarned = false;
                    return n;
                }
            }

            return -1;
            default:
            return this.stackItem(itemId, itemLevel);
        }
    }

    /**
     * First tries to add to a row with the same id whose item is type 5 and whose count is under
     * 99; the new level is ignored in that case. Otherwise it takes the first row with id 0 and
     * stores count 1 and the level. Returns the row used, or -1 when no row qualifies.
     */
    private int stackItem(int itemId, int itemLevel) {
        int targetSlot = -1;

        int i;
        for(i = 0; i < slotCount; ++i) {
            if (slots[i][0] == itemId && this.itemType(slots[i][0]) == 5 && slots[i][1] < 99) {
                targetSlot = i;
                break;
            }
        }

        if (targetSlot == -1) {
            for(i = 0; i < slotCount; ++i) {
                if (slots[i][0] == 0) {
                    slots[i][0] = (short)itemId;
                    slots[i][1] = 1;
                    slots[i][2] = (short)itemLevel;
                    return i;
                }
            }

            return -1;
        } else {
            slots[targetSlot][1]++;
            return targetSlot;
        }
    }

    // moves occupied slots forward over empty ones
    public static void compactSlots() {
        // Keeps the order of occupied rows, judging a row empty by its count, not its id. With
        // counts [0,5,0,3], row 0 swaps with row 1, then row 1 swaps with row 3, giving [5,3,0,0].
        // write only moves forward, so the scan stays linear.
        int i = 0;
        int write = 0;

        for(int current = 0; current < slotCount && write < slotCount; current = i) {
            // For an empty row i, write moves past both i and its previous position to the next
            // row with a nonzero count, and that row is swapped into i. If no such row remains,
            // nothing moves.
            if (slots[current][1] == 0) {
                boolean hole;
                if (write < i) {
                    write = i + 1;
                    hole = true;
                } else {
                    hole = false;
                }

                while(true) {
                    if (hole) {
                        if (write < slotCount && slots[write][1] == 0) {
                            hole = false;
                            continue;
                        }

                        if (write < slotCount) {
                            short[] swap = slots[write];
                            slots[write] = slots[i];
                            slots[i] = swap;
                        }
                        break;
                    }

                    ++write;
                    hole = true;
                }
            }

            ++i;
        }

    }

    /**
     * The item's type is column 1 of its item-table row; describeItem treats 0 as no item.
     */
    private int itemType(int itemId) {
        return Screen.readField(this.game.screen.itemTable, itemId, 1, 0, (String[])null, false);
    }

    public final int readItemField(int itemId, int field, String[] text) {
        return Screen.readField(this.game.screen.itemTable, itemId, field, 0, text, false);
    }

    /**
     * Builds a tooltip from the item's name (column 0, only when showName is set), column 17's
     * text after a colon, and one line per positive stat column 3 to 8 scaled by the level bonus.
     * Type 4 items list no stats. The result is trimmed, so an item with no name, text or stats
     * yields an empty string.
     */
    public final String describeItem(int itemId, int level, boolean showName) {
        StringBuffer buffer = new StringBuffer();
        int type;
        if ((type = this.itemType(itemId)) != 0) {
            String[] text = new String[]{""};
            if (showName) {
                this.readItemField(itemId, 0, text);
                buffer.append(text[0]);
                // Cleared so the column 17 check below does not see the name when that column has
                // no text.
                text[0] = "";
            }

            this.readItemField(itemId, 17, text);
            if (!text[0].equals("")) {
                if (buffer.length() != 0) {
                    buffer.append(":");
                }

                buffer.append(text[0]);
            }

            if (buffer.length() != 0) {
                buffer.append("\n");
            }

            int count = 0;
            int kind;
            if ((kind = this.readItemField(itemId, 1, (String[])null)) != 4) {
                for(int field = 3; field <= 8; ++field) {
                    int value;
                    // Scaled by levelBonus[level] percent, so a base of 20 with a bonus of 50
                    // shows 30. Zero or negative results are skipped and not counted.
                    if ((value = this.readItemField(itemId, field, (String[])null) * (100 + this.game.levelBonus[level]) / 100) > 0) {
                        if (count > 0) {
                            buffer.append("\n");
                        }

                        ++count;
                        // Types 1 to 3 print the label and a colon. Type 5 prints the label, a
                        // plus sign and a trailing percent, as in label+30%. Other types print the
                        // bare number.
                        switch(kind) {
                            case 1:
                            case 2:
                            case 3:
                            buffer.append(Screen.text(Screen.texts[11], field));
                            buffer.append(":");
                            break;
                            case 5:
                            buffer.append(Screen.text(Screen.texts[9], field));
                            buffer.append("+");
                            break;
                            default:
                            break;
                        }

                        buffer.append(value);
                        if (kind == 5) {
                            buffer.append("%");
                        }
                    }
                }
            }

        }
        return buffer.toString().trim();
    }


    /**
     * Spends one of consumables[slot] to heal the percentage of maximum health given in column 5.
     * A value of 30 with a maximum of 200 restores 60, capped by updateStat. With none left, it
     * shows a brief message and returns false.
     */
    public final boolean usePotion(int slot) {
        boolean used = false;
        if (consumables[slot][1] > 0) {
            consumables[slot][1]--;
            int heal = this.readItemField(consumables[slot][0], 5, (String[])null) * this.getStat(8) / 100;
            this.updateStat(heal, 2, false);
            used = true;
        } else {
            this.game.messages.showBrief(Screen.text(Screen.texts[16], 3));
        }

        return used;
    }

    /**
     * Exchanges an equipment cell and an inventory row. The cell's bonus is removed and the row's
     * bonus added before the ids and levels swap. The row's count becomes 1 if the cell held an
     * item and 0 if it was empty, so compactSlots then treats the row as empty. Row indices
     * outside 0 to slotCount - 1 do nothing.
     */
    public final void swapSlot(int cell, int slotIndex) {
        if (slotIndex >= 0 && slotIndex < slotCount) {
            this.applyBonus(equipped[cell][0], equipped[cell][1], true);
            this.applyBonus(slots[slotIndex][0], slots[slotIndex][2], false);
            if (equipped[cell][0] == 0) {
                slots[slotIndex][1] = 0;
            } else {
                slots[slotIndex][1] = 1;
            }

            short swap = slots[slotIndex][0];
            slots[slotIndex][0] = equipped[cell][0];
            equipped[cell][0] = swap;
            swap = slots[slotIndex][2];
            slots[slotIndex][2] = equipped[cell][1];
            equipped[cell][1] = swap;
        }
    }

    /**
     * Removes the cell's bonus and returns its item to the inventory through stackItem, forcing
     * that row's count to 1. When stackItem returns -1, the cell is still emptied.
     */
    public final void clearQuickSlot(int cell) {
        this.applyBonus(equipped[cell][0], equipped[cell][1], true);
        int slot;
        if ((slot = this.stackItem(equipped[cell][0], equipped[cell][1])) != -1) {
            slots[slot][1] = 1;
        }

        equipped[cell][0] = 0;
        equipped[cell][1] = 0;
    }

    /**
     * Adds, or with sub removes, an item's columns 3 to 8 scaled by levelBonus[level] percent, to
     * stats 0, 1, 8, 3, 4 and 5. Column 5 goes to maximum health rather than health. Java division
     * truncates toward zero, so removal cancels an earlier addition exactly: 40 at bonus 25 adds
     * 50 and later removes 50. Health pulled down by a lower maximum is not restored when the
     * maximum returns. Ids of 0 or below do nothing.
     */
    public final void applyBonus(int itemId, int level, boolean sub) {
        if (itemId > 0) {
            int field;
            int amount;
            if (sub) {
                for(field = 0; field <= 5; ++field) {
                    if (field == 2) {
                        amount = -this.readItemField(itemId, field + 3, (String[])null) * (100 + this.game.levelBonus[level]) / 100;
                        this.updateStat(amount, 8, false);
                    } else {
                        amount = -this.readItemField(itemId, field + 3, (String[])null) * (100 + this.game.levelBonus[level]) / 100;
                        this.updateStat(amount, field, false);
                    }
                }
            } else {
                for(field = 0; field <= 5; ++field) {
                    if (field == 2) {
                        amount = this.readItemField(itemId, field + 3, (String[])null) * (100 + this.game.levelBonus[level]) / 100;
                        this.updateStat(amount, 8, false);
                    } else {
                        amount = this.readItemField(itemId, field + 3, (String[])null) * (100 + this.game.levelBonus[level]) / 100;
                        this.updateStat(amount, field, false);
                    }
                }
            }

        }
    }

    /**
     * Draws the HUD: frame parts, the charge counts and cooldown overlays of the four skill cells,
     * and the counts of the three consumable cells. While target is set, it also draws the
     * target's health bar. It draws nothing before animations are loaded. Cell positions come from
     * hud.slotPositions as x,y pairs, offset by half the screen size.
     */
    public final void draw(Graphics g) {
        short[] rect;
        if (this.animations == null) {
            return;
        }

        int parts = this.screen.partCount(this.screen.hudSprite, 19);

        int n;
        // Parts of group 19 before the last two are drawn here.
        for(n = 0; n < parts - 2; ++n) {
            this.screen.drawPart(g, this.screen.hudSprite, 0, 0, 19, n);
        }

        this.game.hud.drawParts(g, this.screen.hudSprite, 19, 0, 0, parts - 2, false);
        this.screen.drawPart(g, this.screen.hudSprite, 0, Screen.height, 8, -1);
        short slotWidth = this.screen.partWidth(this.screen.hudSprite, 11, 0);
        short slotHeight = this.screen.partHeight(this.screen.hudSprite, 11, 0);
        for(n = 0; n < 4; ++n) {
            int numberX = this.game.hud.slotPositions[n << 1] + slotWidth / 2 - Screen.width / 2;
            int numberY = this.game.hud.slotPositions[(n << 1) + 1] + slotHeight / 2 - 5 - Screen.height / 2;
            this.screen.drawNumber(g, numberX, numberY, potions[n][1], 8, 53);
            if (this.slotActive[n]) {
                // cooldown overlay shrinks as the timer runs
                rect = new short[4];
                this.game.screen.partRect(this.game.hud.slotPositions[n << 1] - Screen.width / 2, this.game.hud.slotPositions[(n << 1) + 1] - Screen.height / 2, this.screen.hudSprite, 11, rect, 0);
                // The clip's top moves down by the elapsed fraction of the cooldown. For a
                // 40-pixel cell with a 5 s cooldown, after 2500 ms the overlay starts 20 pixels
                // lower.
                rect[1] = (short)((int)(rect[1] + slotHeight * Clock.elapsed(n) / (Screen.readField(this.game.screen.skillTable, n, 3, 0, (String[])null, false) * 1000)));
                this.screen.drawPartClipped(g, this.screen.hudSprite, this.game.hud.slotPositions[n << 1] - Screen.width / 2, this.game.hud.slotPositions[(n << 1) + 1] - Screen.height / 2, 11, n, rect);
            } else if (this.slotCooldown[n] > 0) {
                this.slotCooldown[n]--;
                this.screen.drawPart(g, this.screen.hudSprite, this.game.hud.slotPositions[n << 1] - Screen.width / 2, this.game.hud.slotPositions[(n << 1) + 1] - Screen.height / 2, 11, n + 4);
            }
        }

        // HUD cells 4 to 6 hold the consumable counts, so row n - 4 is read.
        for(n = 4; n < 4 + consumables.length; ++n) {
            int numberX = this.game.hud.slotPositions[n << 1] + slotWidth / 2 - Screen.width / 2;
            int numberY = this.game.hud.slotPositions[(n << 1) + 1] + slotHeight / 2 - 5 - Screen.height / 2;
            this.screen.drawNumber(g, numberX, numberY, consumables[n - 4][1], 8, 53);
        }

        if (this.target != null) {
            // Large targets use the bottom-left panel (groups 26 to 28), and others use the
            // top-right one (groups 24 and 25). The bar is clipped to current over maximum health,
            // so width 60 at 30 of 120 keeps the left 15 pixels. The icon frame is bits 16 to 23
            // of packedInfo minus one.
            if (this.target.isLarge()) {
                this.screen.drawPart(g, this.screen.hudSprite, 0, Screen.height, 26, -1);
                short barWidth = this.game.screen.partWidth(this.screen.hudSprite, 27, -1);
                this.game.screen.partHeight(this.screen.hudSprite, 27, -1);
                rect = new short[]{0, 0, 0, 0};
                this.game.screen.partRect(0, Screen.height, this.screen.hudSprite, 27, rect, -1);
                rect[2] = (short)(barWidth * this.target.stats[2] / this.target.stats[16] + rect[0]);
                this.screen.drawPartClipped(g, this.screen.hudSprite, 0, Screen.height, 27, -1, rect);
                this.screen.drawPart(g, this.screen.hudSprite, 0, Screen.height, 28, (this.target.packedInfo >> 16 & 255) - 1);
            } else {
                int barParts = this.screen.partCount(this.screen.hudSprite, 24);

                for(int i = 0; i < barParts - 1; ++i) {
                    this.screen.drawPart(g, this.screen.hudSprite, Screen.width, 0, 24, i);
                }

                short barWidth = this.game.screen.partWidth(this.screen.hudSprite, 24, barParts - 1);
                this.game.screen.partHeight(this.screen.hudSprite, 24, barParts - 1);
                rect = new short[]{0, 0, 0, 0};
                this.game.screen.partRect(Screen.width, 0, this.screen.hudSprite, 24, rect, barParts - 1);
                rect[2] = (short)(barWidth * this.target.stats[2] / this.target.stats[16] + rect[0]);
                this.screen.drawPartClipped(g, this.screen.hudSprite, Screen.width, 0, 24, barParts - 1, rect);
                this.screen.drawPart(g, this.screen.hudSprite, Screen.width, 0, 25, (this.target.packedInfo >> 16 & 255) - 1);
            }

            // Post-decrement: the target is dropped on the draw that finds the timer at 0, leaving
            // the timer at -1.
            if (this.overlayTimer-- == 0) {
                this.target = null;
            }
        }

    }

    /**
     * Starts an action. It resets the frame-delay counter and frame index and turns to direction;
     * any value above 3 picks one of the four at random. Direction and action are recorded in
     * byteState[8] and [9]. Without animations, shortState[5] is set to -1, which isIdle and
     * updateAction treat as no animation.
     */
    public final void setAction(int direction, int action) {
        if (direction > 3) {
            direction = GameState.random(4);
        }

        this.shortState[3] = 0;
        this.setFacing(direction);
        this.byteState[8] = (byte)direction;
        this.byteState[9] = (byte)action;
        if (this.animations == null) {
            this.shortState[5] = -1;
        } else {
            // The attack action cycles through four animations by combo count, so comboCount 5
            // plays animation 5.
            if (this.byteState[9] == 4) {
                this.shortState[5] = (short)(this.byteState[9] + this.comboCount % 4);
            } else {
                this.shortState[5] = (short)this.byteState[9];
            }

            // Action 2, the hit reaction, also plays the hit effect from its first frame; other
            // actions turn the effect off with -1.
            if (action == 2) {
                this.effectFrame = 0;
                this.effectFrameCount = (byte)Screen.frameCount(this.game.screen.effectAnims[this.effectIndex()]);
            } else {
                this.effectFrame = -1;
            }

            this.shortState[9] = 0;
            this.setFrame(this.shortState[5], this.shortState[9]);
        }
    }

    /**
     * Called each frame. It advances the animation and any hit sequence, runs the per-action logic
     * and, while idle or walking, reads input. It returns true only when a walk or dash meets a
     * unit without animations or one flagged 4, in which case it first queues that unit's script
     * as a PendingEvent. Otherwise it returns false.
     */
    public final boolean updateAction(int k) {
        int ai = this.aiMode;
        int advanced = 0;
        this.cycleEnded = false;
        if (this.shortState[5] >= 0 && this.animations != null) {
            int delay;
            // A frame advances when the delay is under 2, or when the counter shortState[3],
            // raised at the end of every call, is a multiple of it; with delay 3 that is every
            // third call. Wrapping to frame 0 sets cycleEnded, which the action cases below read.
            if ((delay = this.frameDelay()) < 2 || this.shortState[3] % delay == 0) {
                this.shortState[3] = 0;
                int length = this.animations[this.shortState[5]].length;
                if (this.shortState[9] + 1 < length) {
                    ++this.shortState[9];
                } else {
                    this.shortState[9] = 0;
                    this.cycleEnded = true;
                }

                this.setFrame(this.shortState[5], this.shortState[9]);
                this.game.dirtyFlags |= 5;
                advanced = 1;
            }

            // Hit sequences step on their own delay, the low four bits of hitSpeed times hitScale.
            // Each step applies stat 0 as damage, and the sequence is cleared after its last
            // entry.
            int hitDelay = (this.hitSpeed & 15) * this.hitScale;
            if (this.hitSequence != null && (hitDelay < 2 || this.shortState[4] % hitDelay == 0)) {
                this.applyHit(true, this.getStat(0), this.hitKind);
                this.shortState[4] = 0;
                int length = this.hitSequence.length;
                if (this.byteState[17] + 1 < length) {
                    ++this.byteState[17];
                } else {
                    this.hitSequence = null;
                    this.byteState[17] = 0;
                }

                this.game.dirtyFlags |= 5;
            }

            // Outside the attack action, three frame delays without attacking end the combo.
            if (this.byteState[9] != 4) {
                ++this.idleTicks;
                if (this.idleTicks >= delay * 3) {
                    this.idleTicks = 0;
                    this.comboCount = 0;
                }
            }
        }

        switch(this.byteState[9]) {
            // Idle: byteState[4] counts down. If it is still above 0 when the cycle ends, the unit
            // switches to action 14; otherwise an AI-driven unit resumes its AI.
            case 0:
            if (this.byteState[4] > 0) {
                --this.byteState[4];
            }

            if (this.cycleEnded) {
                if (this.byteState[4] > 0) {
                    this.setAction(this.byteState[8], 14);
                    break;
                }

                if (ai > 0) {
                    this.resumeAi(ai);
                }
            }
            break;
            // Walking: for the player (aiMode 0), meeting a unit without animations stops here.
            // Meeting one flagged 4 queues its script and switches the phase. An AI-driven unit
            // instead turns toward the player and attacks.
            case 1:
            if (this.animations != null) {
                int range = this.getRange();
                Unit other;
                if ((other = this.game.findTarget(this, range, true)) != null && other != this) {
                    if (ai == 0) {
                        if (other.animations == null) {
                            return true;
                        }

                        if (other.hasFlag(4)) {
                            PendingEvent event = new PendingEvent(other.byteState[7], 4, this.game.findScript(-1, other.byteState[7], 0, false), other);
                            this.game.events.addElement(event);
                            this.game.setPhase(0, 14, true);
                            return true;
                        }
                    } else {
                        byte[] direction = new byte[]{0, 0, 0, 0};
                        this.directionTo(direction, this.game.player.shortState[0], this.game.player.shortState[1]);
                        this.setAction(direction[0], 4);
                    }
                }
            }

            if (this.cycleEnded && ai != 0) {
                this.resumeAi(ai);
            }
            break;
            // Attacks and skill actions 9 and 10 apply a hit on each advanced frame while the hit
            // box has area, with kind -1 for attacks and action - 9 for skills. Then, like hit
            // reaction 2, they call resumeAi when the cycle ends.
            default:
            if (advanced != 0 && this.boundsRight - this.boundsLeft != 0 && this.boundsBottom - this.boundsTop != 0) {
                this.applyHit(true, this.getStat(0), this.byteState[9] == 4 ? -1 : this.byteState[9] - 9);
            }
            // falls through
            case 2:
            if (this.cycleEnded) {
                this.resumeAi(ai);
            }
            break;
            // Dying: finishDeath runs once the last frame has played.
            case 3:
            if (this.cycleEnded) {
                this.finishDeath();
            }
            break;
            // Dash: moves 10 pixels per call along byteState[8] unless a unit is within 10, under
            // the same event rules as walking. The tile coordinates follow the new position and
            // the camera follows the player. The dash returns to idle when the cycle ends.
            case 8:
            if (this.animations != null) {
                short[] next;
                short nextX = (next = this.game.stepFrom(this.shortState[0], this.shortState[1], 10, this.byteState[8]))[0];
                short nextY = next[1];
                Unit other;
                if ((other = this.game.findTarget(this, 10, true)) != null && other != this) {
                    if (other.animations == null) {
                        return true;
                    }

                    if (other.hasFlag(4)) {
                        PendingEvent event = new PendingEvent(other.byteState[7], 4, this.game.findScript(-1, other.byteState[7], 0, false), other);
                        this.game.events.addElement(event);
                        this.game.setPhase(0, 14, true);
                        return true;
                    }

                    if (other.animations == null) {
                        other = null;
                    }
                }

                if (other == null) {
                    this.shortState[0] = nextX;
                    this.shortState[1] = nextY;
                    short[] tile = this.game.toTile(this.shortState[0], this.shortState[1], (short[])null, true);
                    this.byteState[0] = (byte)tile[0];
                    this.byteState[1] = (byte)tile[1];
                    if (ai == 0) {
                        this.game.centerOn(this.shortState[0], this.shortState[1], false, false, this.game.cameraFixed ? 0 : (this.side == 0 ? 1 : 2));
                    }

                    this.game.dirtyFlags |= 6;
                }
            }

            if (this.cycleEnded) {
                this.setAction(this.byteState[8], 0);
            }
            break;
            // Cast actions from skill rows 2 and 3 keep the background effects running. At the
            // cycle's end, castSkill fires with hit kind 0 or 1 (action minus 11).
            case 11:
            case 12:
            this.castDone = false;
            this.spawnEffects = true;
            if (this.cycleEnded) {
                this.castDone = true;
                this.hitKind = this.byteState[9] - 11;
                this.castSkill(0, this.hitKind + 2, this.hitKind + 13, this.byteState[8], true);
                this.resumeAi(ai);
            }
            break;
            // Action 14 waits out byteState[4], then returns to idle.
            case 14:
            if (this.byteState[4] > 0) {
                --this.byteState[4];
                break;
            }

            this.setAction(this.byteState[8], 0);
            break;
        }

        // player input while idle or walking
        if (this.byteState[9] < 2) {
            if (8 != this.byteState[9]) {
                // With no keys down, a walking unit drops back to idle on its next advanced frame.
                if (!this.game.screen.hasInput()) {
                    if (advanced != 0 && this.byteState[9] != 0) {
                        this.setAction(this.byteState[8], 0);
                    }
                } else if (this.byteState[9] != 14) {
                    int move = -1;
                    // Keys 5 and 12 start an attack when pressed; holding them keeps attacking and
                    // raises comboCount through the else branch below.
                    if (this.game.screen.keyPressed(5) || this.game.screen.keyPressed(12)) {
                        this.setAction(this.byteState[8], 4);
                        if (!this.game.screen.hasInput()) {
                            this.game.screen.resetInput();
                        }
                    }

                    if (!this.game.screen.keyHeld(5) && !this.game.screen.keyHeld(12)) {
                        // Keys 1, 3, 7 and 9 cast skill rows slotKeys[0..3], and keys 10, 0 and 11
                        // use consumable rows slotKeys[4..6]. A pressed direction gives a move of
                        // 4 to 7, and a held one gives 0 to 3, the pressed value being the held
                        // direction plus 4. Keys 8/14 give direction 0, 6/16 give 1, 2/13 give 2
                        // and 4/15 give 3.
                        if (!this.game.screen.keyPressed(1) && !this.game.screen.keyPressed(3) && !this.game.screen.keyPressed(7) && !this.game.screen.keyPressed(9)) {
                            if (this.game.screen.keyPressed(10)) {
                                if (slotKeys[4] != -1) {
                                    this.usePotion(slotKeys[4]);
                                }
                            } else if (this.game.screen.keyPressed(0)) {
                                if (slotKeys[5] != -1) {
                                    this.usePotion(slotKeys[5]);
                                }
                            } else if (this.game.screen.keyPressed(11)) {
                                if (slotKeys[6] != -1) {
                                    this.usePotion(slotKeys[6]);
                                }
                            } else if (!this.game.screen.keyPressed(4) && !this.game.screen.keyPressed(15)) {
                                if (!this.game.screen.keyPressed(8) && !this.game.screen.keyPressed(14)) {
                                    if (!this.game.screen.keyPressed(2) && !this.game.screen.keyPressed(13)) {
                                        if (!this.game.screen.keyPressed(6) && !this.game.screen.keyPressed(16)) {
                                            if (!this.game.screen.keyHeld(4) && !this.game.screen.keyHeld(15)) {
                                                if (!this.game.screen.keyHeld(8) && !this.game.screen.keyHeld(14)) {
                                                    if (!this.game.screen.keyHeld(2) && !this.game.screen.keyHeld(13)) {
                                                        if (this.game.screen.keyHeld(6) || this.game.screen.keyHeld(16)) {
                                                            move = 1;
                                                            this.streak++;
                                                        }
                                                    } else {
                                                        move = 2;
                                                        this.streak++;
                                                    }
                                                } else {
                                                    move = 0;
                                                    this.streak++;
                                                }
                                            } else {
                                                move = 3;
                                                this.streak++;
                                            }
                                        } else {
                                            move = 5;
                                            this.idleFrames = 0;
                                            this.streak = 0;
                                        }
                                    } else {
                                        move = 6;
                                        this.idleFrames = 0;
                                        this.streak = 0;
                                    }
                                } else {
                                    move = 4;
                                    this.idleFrames = 0;
                                    this.streak = 0;
                                }
                            } else {
                                move = 7;
                                this.idleFrames = 0;
                                this.streak = 0;
                            }
                        } else {
                            // Keys 7 and 9 also reseed the three background effects and clear
                            // castDone, because with the default slotKeys their skills (rows 2 and
                            // 3) become cast actions 11 and 12.
                            int skill = -1;
                            if (this.game.screen.keyPressed(1)) {
                                skill = slotKeys[0];
                            } else if (this.game.screen.keyPressed(3)) {
                                skill = slotKeys[1];
                            } else if (this.game.screen.keyPressed(7)) {
                                skill = slotKeys[2];
                                this.effects.removeAllElements();

                                for(int n = 0; n < 3; ++n) {
                                    this.effects.addElement(new int[]{Screen.height / 4 * n + Screen.height / 6 + GameState.random(Screen.height / 4), 0, 15 + GameState.random(3)});
                                }

                                this.castDone = false;
                            } else if (this.game.screen.keyPressed(9)) {
                                skill = slotKeys[3];
                                this.effects.removeAllElements();

                                for(int n = 0; n < 3; ++n) {
                                    this.effects.addElement(new int[]{Screen.height / 4 * n + Screen.height / 6 + GameState.random(Screen.height / 4), 0, 15 + GameState.random(3)});
                                }

                                this.castDone = false;
                            }

                            if (skill != -1) {
                                // Mode 3 skips both checks. Otherwise a running cooldown or an
                                // empty charge count shows a message. A successful cast spends one
                                // charge, restarts the skill's timer and sets action skill + 9.
                                if (this.game.mode != 3 && this.slotActive[skill]) {
                                    this.game.messages.show(Screen.text(Screen.texts[16], 2));
                                } else if (this.game.mode != 3 && potions[skill][1] <= 0) {
                                    this.game.messages.show(Screen.text(Screen.texts[16], 1));
                                } else {
                                    potions[skill][1]--;
                                    Clock.restart(skill);
                                    this.slotCooldown[skill] = 0;
                                    this.slotActive[skill] = true;
                                    this.setAction(this.byteState[8], skill + 9);
                                }
                            }
                        }
                    } else {
                        this.idleTicks = 0;
                        this.setAction(this.byteState[8], 4);
                        ++this.comboCount;
                    }

                    if (move >= 0) {
                        // A pressed direction dashes in direction move - 4 on a repeat, and
                        // otherwise only remembers the press; either way the frame index is set to
                        // 1.
                        if (move >= 4) {
                            // a second press in the same direction starts a dash
                            if (this.lastMove == move) {
                                this.lastMove = -1;
                                this.setAction(move - 4, 8);
                            } else {
                                this.lastMove = move;
                            }

                            this.shortState[9] = 1;
                            this.game.dirtyFlags |= 5;
                        } else {
                            // Holding a new direction only changes facing and recentres the
                            // camera; holding the current facing starts walking from frame 1.
                            if (this.byteState[8] != move) {
                                this.setAction(move, this.byteState[9]);
                                this.game.centerOn(this.shortState[0], this.shortState[1], false, false, this.game.cameraFixed ? 0 : (this.side == 0 ? 1 : 2));
                            } else if (this.byteState[9] != 1) {
                                this.setAction(move, 1);
                                this.shortState[9] = 1;
                                this.game.dirtyFlags |= 5;
                            }

                            // After more than four held calls, lastMove takes the held value 0 to
                            // 3. No press (4 to 7) can equal it, so any remembered press is
                            // dropped.
                            if (this.streak > 4) {
                                this.lastMove = move;
                            }
                        }
                    } else {
                        this.lastMove = move;
                    }
                }

                // idleFrames is zeroed by each press and counts up here, so a remembered press
                // expires after four further calls without another press.
                if (this.idleFrames++ >= 4) {
                    this.lastMove = -1;
                }
            }
        }

        // Counter for the frame-delay test above; setAction and frame advances reset it.
        ++this.shortState[3];
        return false;
    }

    /**
     * Draws one overlay for each set bit of GameState.buffMask, at the hero's screen position:
     * world position plus viewport offset minus scroll. Bits 0 to 20 use the part with the same
     * number, and bits 21 to 25 reuse parts 5, 2, 8, 4 and 6. Nothing is drawn without a current
     * animation, when the mask is 0, or in mode -1.
     */
    public final void drawBuffs(Graphics g, short[] base) {
        super.drawBuffs(g, base);
        if (this.shortState[5] >= 0) {
            if (this.animations == null || !this.hidden) {
                int drawX = this.shortState[0] + this.game.viewport[6] - this.game.scrollX;
                int drawY = this.shortState[1] + this.game.viewport[7] - this.game.scrollY;
                if (GameState.buffMask != 0 && this.game.mode != -1) {
                    for(int buff = 0; buff < 26; ++buff) {
                        int bit;
                        if ((bit = GameState.buffMask >> buff & 1) == 1) {
                            if (buff < 21) {
                                this.game.screen.drawPart(g, this.game.screen.buffSprite, drawX, drawY, buff, -1);
                            } else {
                                switch(buff) {
                                    case 21:
                                    this.game.screen.drawPart(g, this.game.screen.buffSprite, drawX, drawY, 5, -1);
                                    break;
                                    case 22:
                                    this.game.screen.drawPart(g, this.game.screen.buffSprite, drawX, drawY, 2, -1);
                                    break;
                                    case 23:
                                    this.game.screen.drawPart(g, this.game.screen.buffSprite, drawX, drawY, 8, -1);
                                    break;
                                    case 24:
                                    this.game.screen.drawPart(g, this.game.screen.buffSprite, drawX, drawY, 4, -1);
                                    break;
                                    case 25:
                                    this.game.screen.drawPart(g, this.game.screen.buffSprite, drawX, drawY, 6, -1);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Draws each entry at the screen's horizontal centre and its stored y, with the frame clamped
     * to the last frame of its animation.
     */
    public final void drawEffects(Graphics g, short[] base) {
        if (!this.hidden) {
            for(int i = 0; i < this.effects.size(); ++i) {
                this.game.screen.drawAnimFrame(g, this.animations[((int[])this.effects.elementAt(i))[2]], Screen.width >> 1, ((int[])this.effects.elementAt(i))[0], Math.min(((int[])this.effects.elementAt(i))[1], this.animations[((int[])this.effects.elementAt(i))[2]].length - 1), -1, base, false);
            }

        }
    }

    public final void drawExtras(Graphics g, short[] base) {
        if (!this.hidden) {
        }
    }

    /**
     * True with no animation (shortState[5] below 0) or while dying (action 3); the flag is not
     * read.
     */
    public final boolean isIdle(boolean flag) {
        if (this.shortState[5] < 0) {
            return true;
        } else if (this.byteState[9] == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Below 30% of maximum health (for example 50 of 200, which is 25%), it uses the first
     * consumable row that has a count. If no row has one, warn is set, and the message has not
     * been shown since the last type-5 pickup, a brief warning appears.
     */
    private void warnLowHealth(boolean warn) {
        if (this.stats[2] * 100 / this.stats[8] >= 30) {
        } else {
            boolean used = false;

            for(int i = 0; i < consumables.length; ++i) {
                if (consumables[i][1] > 0) {
                    this.usePotion(i);
                    used = true;
                    break;
                }
            }

            if (!this.lowHealthWarned && warn && !used) {
                this.lowHealthWarned = true;
                this.game.messages.showBrief(Screen.text(Screen.texts[16], 9));
            }

        }
    }

    /**
     * Applies at least 1 damage and returns the amount taken. Without autoHeal, damage is capped
     * at current health; with it, a consumable may be used first and no cap applies. Health is
     * lowered directly rather than through updateStat, so with autoHeal it can go below 0, which
     * update treats as dead. The damage is recorded in shortState[7], and the dying (3) or hit (2)
     * action starts.
     */
    public final int takeDamage(int damage, int k) {
        if (damage <= 0) {
            damage = 1;
        }

        if (damage > this.stats[2]) {
            if (Screen.autoHeal) {
                this.warnLowHealth(false);
            } else {
                damage = this.stats[2];
            }
        }

        if (this.game.recordMode == 1) {
            this.game.counters[1]++;
        }

        // A 6-frame flash is shown only when shortState[8] is 1.
        if (this.shortState[8] == 1) {
            this.flashFrames = 6;
        } else {
            this.flashFrames = 0;
        }

        this.stats[2] -= damage;
        if (Screen.autoHeal) {
            this.warnLowHealth(true);
        }

        this.shortState[7] = (short)damage;
        if (this.stats[2] <= 0) {
            this.setAction(this.byteState[8], 3);
        } else {
            this.setAction(this.byteState[8], 2);
        }

        return damage;
    }

    /**
     * Contact range used by walking: 20 while dashing, 6 otherwise.
     */
    public final int getRange() {
        return this.byteState[9] != 8 ? 6 : 20;
    }

    static {
        // Twenty inventory rows, three equipment cells, three consumable rows and four skill rows;
        // the timer-12 cycle lasts 60 seconds.
        slotKeys = new int[]{0, 1, 2, 3, 0, 1, 2};
        slotCapacity = 20;
        slotCount = slotCapacity;
        slots = new short[slotCapacity][3];
        equipped = new short[3][2];
        consumables = new short[3][2];
        potions = new short[4][2];
        resetInterval = 60000L;
    }
}
