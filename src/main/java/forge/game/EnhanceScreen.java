/*
 * Drives a set of in-game menu screens and one separate item-list screen. paint draws whichever
 * screen menuCodes[2][menuIndex]+1 selects, and run handles keys for the current mode. enterScreen
 * fills the item list, which runMenu and paintList then handle. The two halves share cursor,
 * onEquippedSide, subState, popupIndex, actionLines, hoverText and listIndex, so a key handled by
 * run changes what paint draws on the next frame. The equipment screen runs a small state machine
 * on subState: 0 is navigation, 1 to 4 are action popups for each item kind, 5 is item details and
 * 6 is the enhancement confirmation. loadAssets must run before any paint or run call, because
 * every layout table is extracted there; releaseAssets nulls most of them again.
 */
package forge.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.combat.Hero;
import zjq.ui.MapListener;

/**
 * Game menu screens: the main menu, equipment and bag management with
 * enhancement, and the item shop list.
 */
public final class EnhanceScreen implements MapListener {

    /** Shared runtime context. */
    private GameCanvas game = null;
    /**
     * Scene that supplies the player, the drawing canvas, the shared tick counters in
     * MapScene.counters, the message box and the save call used throughout.
     */
    private MapScene state = null;

    /** Current screen mode. */
    private int mode = 0;

    /** Current main-menu selection. */
    public static int menuIndex = 0;

    /** Selected popup row, or -1 when no popup is open. */
    int popupIndex = -1;
    /**
     * Lines of the open action popup, split from one of the label groups by item kind. pollChoice
     * reads them and drawPopupMenu draws them. Setting it to null hides the popup without touching
     * popupIndex.
     */
    private String[] actionLines;
    /** Currently focused slot index. */
    int cursor = -1;

    /** Layout coordinate tables extracted from the loaded data. */
    public static short[] sprites;
    /**
     * Coordinate pairs for the system-menu screen, from uiData group 5. As in every table below,
     * pair i sits at [i<<1] and [(i<<1)+1], and the final pair anchors the blinking arrow drawn
     * while mode is 0.
     */
    private short[] slotBounds;
    /**
     * Coordinate pairs for the hero-stat screen (uiData group 0). Pair 0 places the hero, pairs 1
     * to 6 the stat numbers and pairs 7 to 10 the charge counters.
     */
    private short[] buttonBounds;
    /**
     * Coordinate pairs for the chapter-rating screen (uiData group 2). Pairs 0 onward hold the
     * rating columns, and pairs from 4 onward hold the row arrows.
     */
    private short[] mainBounds;
    /**
     * Coordinate pairs for the message-panel screen (uiData group 4). Pairs 2 and 3 bound the text
     * area.
     */
    private short[] tabBounds;
    /**
     * Coordinate pairs for the portrait screen (uiData group 3). Pairs 0 and 1 are the corners of
     * the clipped view, and pairs 3 and 5 place the scroll arrows.
     */
    private short[] portraitBounds;
    /**
     * Coordinate pairs for the equipment and bag screen (uiData group 1), indexed by the IDX_
     * constants declared below.
     */
    private short[] menuBounds;
    /**
     * Coordinate pairs for the item-list screen (uiData group 6), indexed by the IDX_LIST_
     * constants.
     */
    private short[] listBounds;
    /**
     * Coordinate pairs taken from uiData group 19.
     */
    public short[] panelCoords;
    /**
     * One marker-position table per portrait frame, five in all, extracted around the centre of
     * the portrait view. Lookups go through stepCount >> 16, the same index that picks the
     * portrait frame.
     */
    private short[][] slotPositions;

    // Main-menu layout indexes.
    private static int IDX_ROOT = 0;
    private static int IDX_TOP = 1;
    private static int IDX_LAST_STAT = 6;
    /**
     * Evaluates to 1 + 6 = 7, so the four charge counters on the stat screen read pairs 7, 8, 9
     * and 10 of buttonBounds, directly after the six stat rows.
     */
    private static int IDX_FIRST_BUTTON = IDX_TOP + IDX_LAST_STAT;
    /**
     * Pairs 38 and 39 of menuBounds are the top-left and bottom-right corners of the item-text
     * area. Their x difference, less 8, is also the wrap width handed to showItem.
     */
    private static int IDX_MSG_START = 38;
    private static int IDX_MSG_END = 39;
    /** Stat index shown on each main-menu row. */
    private static int[] ROW_STATS = {7,0,1,4,3,5,5};
    /**
     * Mode value of the main menu, where cursor is -1 and the highlighted screen is drawn only as
     * a preview.
     */
    private static int MODE_MAIN = 0;
    /**
     * Pair 1 of slotBounds is the bottom of the system-menu entry column. The spacing between
     * entries is its y distance from pair 0 divided by the entry count.
     */
    private static int IDX_ENTRIES_BOTTOM = 1;
    /** Whether focus is on the equipped side or the bag side. */
    private boolean onEquippedSide = true;
    /** Lines of the enhancement confirmation dialog. */
    private String[] confirmOptions = null;
    /** Equipment-view layout indexes. */
    private static int IDX_TITLE = 0;
    /**
     * Pair 1 of menuBounds places the number shown for stat 6 in the header of the equipment
     * screen.
     */
    private static int IDX_HEADER = 1;
    /**
     * Quick-slot icons use pairs 31 onward, one per entry in Hero.quickSlots. Cursor values 0 to 2
     * on the equipped side address these slots.
     */
    private static int IDX_QUICK_SLOT = 31;
    /**
     * Consumable counters use pairs 34 onward. Cursor values 3 and up on the equipped side map to
     * Hero.consumables[cursor - 3].
     */
    private static int IDX_CONSUMABLE = 34;
    /**
     * Pair 37 shows the sale value of the focused bag item, which is attribute 9 divided by 10.
     */
    private static int IDX_COST = 37;
    /**
     * Pairs 38 and 39 double as the corners of the enhancement dialog: its width is the x distance
     * between them and its height is the y distance.
     */
    private static int IDX_YES = 38;
    private static int IDX_NO = 39;
    /**
     * Pairs 20 and 21 bound the bag scroll bar. The bar is centred on the mean of their x values
     * and spans their y distance.
     */
    private static int IDX_BAR_TOP = 20;
    private static int IDX_BAR_BOTTOM = 21;
    /**
     * Bag cells use pairs 22 to 30, one per cell of the visible 3 by 3 window (cell = column + row
     * * 3). Stat rows start at pair 2 and use three pairs each (value, delta, arrow), so stat 5
     * ends at pair 19, just before the bar.
     */
    private static int IDX_BAG_GRID = 22;
    /** First layout position of the stat rows. */
    private static int IDX_STAT_BASE = 2;
    /** Wrapped text for the message panel. */
    String[] messageLines = null;
    /** Shared scrolling-position cursor for text views. */
    int[] listIndex = new int[] { -1 };

    /** Layout indexes of the message panel. */
    private static int IDX_PANEL_TOP = 2;
    /**
     * Pairs 2 and 3 of tabBounds are the corners of the message text. setMessage wraps text to
     * their x distance minus 4.
     */
    private static int IDX_PANEL_BOTTOM = 3;

    /** Layout indexes of the portrait view. */
    private static int MODE_NONE = 0;
    /**
     * Pair 1 of portraitBounds is the view's opposite corner to pair 0. The view centre, ((x0 +
     * x1) / 2, (y0 + y1) / 2), is where the portrait is drawn and where its bounds are measured.
     */
    private static int IDX_VIEW_BOTTOM = 1;
    private static int IDX_RIGHT = 3;
    private static int IDX_LEFT = 5;
    /**
     * Pixels the portrait shifts for each left or right key press in mode 4.
     */
    private int scrollStep = 10;
    /**
     * Horizontal shift added to the portrait and marker x positions. Mode 4 input and resetView
     * clamp it so the portrait's edges never come inside the view edges.
     */
    private int scrollOffset = 0;

    private int gridFirstRow = 0;
    /**
     * Cleared by resetView.
     */
    private int pendingAmount = 0;
    /** Current item description text. */
    static String[] hoverText = null;

    /** Attribute 1 of the selected bag item: the slot 1-3 it equips into, above 3 for other items. */
    private int selectedEquipSlot = 0;
    /** Item ID referenced by the current action. */
    private int selectedItemId = 0;
    /** First visible item-grid row. */
    private int pageStart = 0;
    /** Stat changes the selected item would cause. */
    private int[] statDeltas = null;
    /**
     * Stat values read just before the temporary equip in refreshStatPreview, in the same order as
     * statIndices.
     */
    private int[] statBefore = new int[6];
    /** Health (stat 2) restored when leaving the equipment view. */
    private int savedHealth = 0;
    /** Stat indexes shown in the equipment view. */
    private int[] statIndices = new int[] { 0, 1, 4, 3, 8, 5 };
    /** Source index of the item list. */
    private int listSourceIndex = 0;

    /** Item IDs of the shop list. */
    private static int[] itemIndex = null;

    /** Current sub-state. */
    private int subState = 0;
    /** State to return to after a detail view or confirmation. */
    private int returnState = 0;

    /** Layout indexes of the item-list screen. */
    private static int IDX_LIST_TOP = 2;
    /**
     * Pairs 2 and 3 of listBounds bound the item description text. Their x distance minus 8 is the
     * wrap width passed to showItem.
     */
    private static int IDX_LIST_BOTTOM = 3;
    /**
     * Pairs 4 and 5 bound the list scroll bar, and pair 6 is the top-left cell of the 7-column
     * icon grid.
     */
    private static int IDX_LIST_BAR_TOP = 4;
    private static int IDX_LIST_BAR_BOTTOM = 5;
    private static int IDX_LIST_GRID = 6;
    /**
     * Pair 8 shows the full purchase price (attribute 9) of the focused list item.
     */
    private static int IDX_LIST_COST = 8;

    /**
     * Captures the shared runtime state.
     *
     * @param game shared runtime context
     * @param state current map scene
     */
    public EnhanceScreen(GameCanvas game, MapScene state) {
        // Builds an 18-entry palette and installs it as game.colors. Ring and name colours are
        // later picked from it through MapListener.colorIndex.
        int[] palette = {5395024, 6974058, 2171169, 1450054, 4995879, 10713856, 8610561, 16511232, 16777215, 3908095, 65322,
                14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
        this.game = game;
        game.colors = palette;
        this.state = state;
    }

    /** Loads screen assets. */
    public final void loadAssets() {
        // Four resource groups are loaded first because every extract call below reads from
        // uiData, iconData or portraitData.
        try {
            this.game.loadData(9, this.game.portraitData, false);
            this.game.loadData(3, this.game.overlayFrames, false);
            this.game.loadData(2, this.game.uiData, false);
            this.game.loadData(32, this.game.iconData, false);
            // One single-element holder is reused for every extraction, so each field must take
            // result[0] before the next call overwrites it.
            short[][] result = new short[1][];
            this.game.extract(this.game.uiData, 0, result);
            this.buttonBounds = result[0];
            this.game.extract(this.game.uiData, 1, result);
            this.menuBounds = result[0];
            this.game.extract(this.game.uiData, 2, result);
            this.mainBounds = result[0];
            this.game.extract(this.game.uiData, 3, result);
            this.portraitBounds = result[0];
            this.game.extract(this.game.uiData, 4, result);
            this.tabBounds = result[0];
            this.game.extract(this.game.uiData, 5, result);
            this.slotBounds = result[0];
            this.game.extract(this.game.uiData, 19, result);
            this.game.extract(this.game.uiData, 19, result);
            this.panelCoords = result[0];
            // The static sprites table comes from iconData rather than uiData.
            this.game.extract(this.game.iconData, 23, result);
            sprites = result[0];
            // Each of the five portrait frames gets its own marker table. All are extracted
            // relative to the view centre, so paint and resetView can use the entries directly as
            // screen x positions before adding scrollOffset.
            this.slotPositions = new short[5][];

            for (int index = 0; index < this.slotPositions.length; ++index) {
                this.game.extractAt(this.game.portraitData, index, result,
                        (this.portraitBounds[IDX_VIEW_BOTTOM<<1] + this.portraitBounds[0]) / 2,
                        (this.portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1] + this.portraitBounds[1]) / 2);
                this.slotPositions[index] = result[0];
            }

            // listBounds is read only after the loop, since extractAt has been reusing the same
            // holder.
            this.game.extract(this.game.uiData, 6, result);
            this.listBounds = result[0];

            // Three fresh vectors are filled from resources 27, 28 and 29, one per extraData
            // entry.
            for (int index = 0; index < 3; ++index) {
                this.game.extraData[index] = new Vector();
                this.game.loadData(index + 27, this.game.extraData[index], false);
            }

            this.game.loadData(8, this.game.cacheD, false);
        } catch (Exception ex) {
            // A failure stops loading at that step; it is only printed. Fields assigned after the
            // failing call keep whatever value they held before, which is null on a first load.
            ex.printStackTrace();
        }
    }

    /** Releases loaded assets. */
    public final void releaseAssets() {
        // Frees the loaded data vectors, including the three caches that loadAssets does not fill.
        this.game.releaseData(this.game.cacheA);
        this.game.releaseData(this.game.cacheB);
        this.game.releaseData(this.game.cacheC);
        this.game.releaseData(this.game.cacheD);
        this.game.releaseData(this.game.iconData);
        this.game.releaseData(this.game.portraitData);
        this.game.releaseData(this.game.uiData);
        this.game.releaseData(this.game.cacheE);
        // Nulls the static sprites table and most layout tables. loadAssets must run again before
        // paint, paintList or the input handlers read them. portraitBounds, panelCoords and
        // slotPositions are left as they are.
        sprites = null;
        buttonBounds = null;
        slotBounds = null;
        tabBounds = null;
        mainBounds = null;
        listBounds = null;
        menuBounds = null;
    }

    /**
     * Draws the screen selected by {@link #menuIndex}.
     * @param graphics graphics context
     */
    final void paint(Graphics graphics) {
        // The drawn screen follows the highlighted main-menu entry even while mode is still 0,
        // because run later calls resetView with the same menuCodes[2][menuIndex] + 1 value.
        // Values without a case draw nothing apart from the popup.
        switch(GameCanvas.menuCodes[2][menuIndex] + 1) {
            case 1: {
                if(this.game.uiData != null) {
                    // Screen background is frame 0 of uiData, drawn at the screen centre.
                    this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                    if(this.mode == 0) {
                        // counters[3] / 4 % 2 alternates between 0 and 1 every four ticks, nudging
                        // the arrow one pixel up and left. The arrow appears only while the main
                        // menu still has focus.
                        this.game.drawSprite(graphics, this.game.uiData, this.buttonBounds[this.buttonBounds.length - 2] - (MapScene.counters[3] / 4) % 2, this.buttonBounds[this.buttonBounds.length - 1] - (MapScene.counters[3] / 4) % 2, 12, -1);
                    }

                    // Rows 1 to 6 each show stat ROW_STATS[row - 1] at pair row. Row 1, for
                    // example, shows stat 7 at pair 1.
                    for(int row = IDX_TOP; row <= IDX_LAST_STAT; ++row) {
                        this.game.drawNumber(graphics, this.buttonBounds[row << 1], this.buttonBounds[(row << 1) + 1], this.state.player.getStat(ROW_STATS[row - IDX_TOP]), 4, 20);
                    }

                    // Bars come from frame 10, are centred on screen and are drawn with their
                    // number labels.
                    this.paintStatBars(graphics, this.game.uiData, 10, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, true);

                    // The four counters show column 1 of Hero.charges. The ring marks the entry at
                    // cursor in the first colorIndex colour.
                    for(int index = 0; index < 4; ++index) {
                        this.game.drawNumber(graphics, this.buttonBounds[(IDX_FIRST_BUTTON + index) << 1],
                                this.buttonBounds[((IDX_FIRST_BUTTON + index) << 1) + 1], Hero.charges[index][1], 1, 53);
                        if(index == this.cursor) {
                            drawSelectionRing(graphics, this.buttonBounds[(index + IDX_FIRST_BUTTON) << 1], this.buttonBounds[((index + IDX_FIRST_BUTTON) << 1) + 1], this.game.colors[MapListener.colorIndex[0]]);
                        }
                    }

                    // hero animation position
                    short heroX = this.buttonBounds[0];
                    // The hero is drawn at pair 0 of buttonBounds.
                    short heroY = this.buttonBounds[0+1];
                    // With no cursor the idle animation 0 plays. Otherwise animation 9 + cursor
                    // plays: cursor 0 and 1 give animations 9 and 10 at two ticks per frame, and
                    // cursor 2 and 3 give 11 and 12 at four. Once counters[3] / delay reaches that
                    // animation's frame count it falls back to idle. For example, with 8 frames at
                    // delay 2 this happens from tick 16.
                    int frameDelay = 4;
                    int animation;
                    if(this.cursor == -1) {
                        animation = 0;
                    } else {
                        if((animation = 9 + this.cursor) >= 11) {
                            frameDelay = 4;
                        } else {
                            frameDelay = 2;
                        }
                        if(MapScene.counters[3] / frameDelay >= this.state.player.frames[animation].length) {
                            frameDelay = 4;
                            animation = 0;
                        }
                    }
                    // The modulus is length - 1, so the frame index cycles from 0 to length - 2.
                    int frame = MapScene.counters[3] / frameDelay % (this.state.player.frames[animation].length - 1);

                    // Repeats the fall-back test against whichever animation and delay were chosen
                    // above.
                    if(MapScene.counters[3] / frameDelay > this.state.player.frames[animation].length - 1) {
                        animation = 0;
                        frameDelay = 4;
                    }
                    this.state.canvas.drawSprite(graphics, this.state.player.frames[animation], heroX, heroY,
                            frame, -1, this.state.viewBounds, true, false, false);
                    // Animations 11 and 12 also draw an effect at screen centre from frames 13 +
                    // cursor - 2, which is 13 or 14. Math.min keeps its frame index at or below
                    // that array's last index.
                    if(animation >= 11) {
                        this.state.canvas.drawSprite(graphics, this.state.player.frames[13 + this.cursor - 2], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                                Math.min(MapScene.counters[3] / frameDelay % (this.state.player.frames[13 + this.cursor - 2].length - 1), this.state.player.frames[13 + this.cursor - 2].length - 1), -1, this.state.viewBounds, false, false, false);
                    }

                    // The overlay advances one frame every two ticks. Its frame count is taken
                    // from the short array at element 1 of overlayFrames.
                    if(this.game.overlayFrames.size() > 0) {
                        int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                        this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
                    }
                }
                break;
            }
            case 2: {
                if(this.game.uiData != null) {
                    this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
                    if(this.mode == 0) {
                        this.game.drawSprite(graphics, this.game.uiData, this.menuBounds[this.menuBounds.length - 2] - (MapScene.counters[3] / 4) % 2, this.menuBounds[this.menuBounds.length - 1] - (MapScene.counters[3] / 4) % 2, 12, -1);
                    }

                    // selected holds a cell index inside one group and is set back to -1 after
                    // that group's ring is drawn. quality keeps the last value set, which also
                    // colours the item name further down.
                    int selected = -1;
                    short quality = 0;

                    // Quick slots are highlighted only while focus is on the equipped side and
                    // cursor equals the slot index.
                    for(int slot = 0; slot < Hero.quickSlots.length; ++slot) {
                        if(this.onEquippedSide && slot == this.cursor) {
                            selected = slot;
                            // Ring colour follows the enhancement level. It is column 1 for
                            // equipped slots, column 2 for bag slots, and consumables
                            // always use level 0.
                            quality = Hero.quickSlots[selected][1];
                        }

                        // Non-empty slots draw frame 16 of uiData. The part drawn is the item's
                        // attribute 2 minus 1, the same icon rule used for the bag and the shop
                        // list.
                        if(Hero.quickSlots[slot][0] != 0) {
                            this.game.drawSprite(graphics, this.game.uiData, this.menuBounds[(IDX_QUICK_SLOT + slot) << 1], this.menuBounds[((IDX_QUICK_SLOT + slot) << 1) + 1], 16, this.state.player.queryAttribute(Hero.quickSlots[slot][0], 2, null) - 1);
                        }
                    }

                    if(selected != -1) {
                        drawSelectionRing(graphics, this.menuBounds[(IDX_QUICK_SLOT + selected) << 1], this.menuBounds[((IDX_QUICK_SLOT + selected) << 1) + 1], this.game.colors[MapListener.colorIndex[quality]]);
                        selected = -1;
                    }

                    // Consumable k is highlighted when cursor is k + 3, and its ring always uses
                    // quality 0.
                    for(int slot = 0; slot < Hero.consumables.length; ++slot) {
                        if(this.onEquippedSide && slot + 3 == this.cursor) {
                            selected = slot;
                            quality = 0;
                        }

                        // Column 1 of each consumable entry is drawn as a count, whether or not
                        // the entry holds an item.
                        this.game.drawNumber(graphics, this.menuBounds[(IDX_CONSUMABLE + slot) << 1], this.menuBounds[((IDX_CONSUMABLE + slot) << 1) + 1], Hero.consumables[slot][1], 1, 53);
                    }

                    if(selected != -1) {
                        drawSelectionRing(graphics, this.menuBounds[(IDX_CONSUMABLE + selected) << 1], this.menuBounds[((IDX_CONSUMABLE + selected) << 1) + 1], this.game.colors[MapListener.colorIndex[quality]]);
                        selected = -1;
                        quality = 0;
                    }

                    this.game.drawNumber(graphics, this.menuBounds[IDX_HEADER << 1], this.menuBounds[(IDX_HEADER << 1) + 1], this.state.player.getStat(6), 4, 20);
                    // Rounds up: for example, 10 bag slots give 10 / 3 + 1 = 4 rows.
                    int rowCount = Hero.slotCount / 3 + (Hero.slotCount % 3 == 0 ? 0 : 1);

                    // Only three rows are shown, starting at pageStart. Screen cell (row, column)
                    // shows bag slot column + 3 * (row + pageStart). With pageStart 1, row 0 and
                    // column 2 show slot 5 in cell 2.
                    for(int row = 0; row < 3; ++row) {
                        for(int column = 0; column < 3; ++column) {
                            int cell = column + row * 3;
                            int slot = column + 3 * (row + this.pageStart);
                            if(this.cursor == slot && !this.onEquippedSide) {
                                selected = column + row * 3;
                                quality = Hero.slots[slot][2];
                            }

                            // Cells past Hero.slotCount or holding a non-positive ID are left
                            // empty.
                            if(slot < Hero.slotCount && Hero.slots[slot][0] > 0) {
                                this.game.drawSprite(graphics, this.game.uiData, this.menuBounds[(IDX_BAG_GRID + cell) << 1], this.menuBounds[((IDX_BAG_GRID + cell) << 1) + 1], 16, this.state.player.queryAttribute(Hero.slots[slot][0], 2, null) - 1);
                            }
                        }
                    }

                    if(selected != -1) {
                        drawSelectionRing(graphics, this.menuBounds[(IDX_BAG_GRID + selected) << 1], this.menuBounds[((IDX_BAG_GRID + selected) << 1) + 1], this.game.colors[MapListener.colorIndex[quality]]);
                    }

                    // A delta number and arrow appear only when refreshStatPreview has produced a
                    // non-zero difference. A gain uses number style 0 and arrow part 30; a loss
                    // uses style 10 and part 31, with the magnitude shown.
                    for(int stat = 0; stat < 6; ++stat) {
                        this.game.drawNumber(graphics, this.menuBounds[(IDX_STAT_BASE + stat * 3) << 1], this.menuBounds[((IDX_STAT_BASE + stat * 3) << 1) + 1], this.state.player.getStat(this.statIndices[stat]), 4, 20);
                        if(this.statDeltas != null && this.statDeltas[stat] != 0) {
                            int color = this.statDeltas[stat] > 0 ? 0 : 10;
                            this.game.drawNumber(graphics, this.menuBounds[(IDX_STAT_BASE + stat * 3 + 1) << 1], this.menuBounds[((IDX_STAT_BASE + stat * 3 + 1) << 1) + 1], Math.abs(this.statDeltas[stat]), 8, color);
                            this.game.drawSprite(graphics, this.game.uiData, this.menuBounds[(IDX_STAT_BASE + stat * 3 + 2) << 1], this.menuBounds[((IDX_STAT_BASE + stat * 3 + 2) << 1) + 1], 17, 30 + (this.statDeltas[stat] > 0 ? 0 : 1));
                        }
                    }

                    // The current row passed is cursor / 3 + 1, counted from 1, and at most three
                    // rows are treated as visible.
                    this.drawScrollBar(graphics, (this.menuBounds[IDX_BAR_TOP << 1] + this.menuBounds[IDX_BAR_BOTTOM << 1]) / 2, this.menuBounds[(IDX_BAR_TOP << 1) + 1], rowCount, 3, this.cursor / 3 + 1, this.menuBounds[(IDX_BAR_BOTTOM << 1) + 1] - this.menuBounds[(IDX_BAR_TOP << 1) + 1]);
                    // queryAttribute with attribute 0 writes the item name into name[0]. The name
                    // stays empty when nothing is focused or the slot is empty.
                    String[] name = new String[]{""};
                    if(this.cursor >= 0) {
                        if(this.onEquippedSide) {
                            if(this.cursor < 3) {
                                if(Hero.quickSlots[this.cursor][0] != 0) {
                                    this.state.player.queryAttribute(Hero.quickSlots[this.cursor][0], 0, name);
                                }
                            } else {
                                // Consumable names are looked up without checking for an empty
                                // entry.
                                this.state.player.queryAttribute(Hero.consumables[this.cursor - 3][0], 0, name);
                            }
                        } else if(Hero.slots[this.cursor][0] != 0) {
                            this.state.player.queryAttribute(Hero.slots[this.cursor][0], 0, name);
                            // Only bag items show a price, and it is one tenth of attribute 9.
                            // Selling adds the same amount.
                            this.game.drawNumber(graphics, this.menuBounds[IDX_COST << 1], this.menuBounds[(IDX_COST << 1) + 1], this.state.player.queryAttribute(Hero.slots[this.cursor][0], 9, null) / 10, 4, 20);
                        }
                    }

                    // The name uses the same colour as the selection ring, taken from the focused
                    // item's enhancement level.
                    if(!name[0].equals("")) {
                        Main.font.drawText(graphics, this.menuBounds[0], this.menuBounds[1], name[0], 17, 0, this.game.colors[MapListener.colorIndex[quality]], this.game.colors[MapListener.colorIndex[quality]]);
                    }

                    if(this.game.overlayFrames.size() > 0) {
                        int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                        this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
                    }

                    // The confirmation dialog replaces the item text while it is open. The item
                    // popup is also suppressed so the two do not overlap.
                    if(this.subState == 6) {
                        // The two choice labels are passed beside the wrapped question lines. The
                        // box spans pairs 38 to 39.
                        if(this.confirmOptions != null) {
                            this.game.drawChoices(graphics, this.menuBounds[IDX_YES << 1], this.menuBounds[(IDX_YES << 1) + 1], this.menuBounds[IDX_NO << 1] - this.menuBounds[IDX_YES << 1], this.menuBounds[(IDX_NO << 1) + 1] - this.menuBounds[(IDX_YES << 1) + 1], this.confirmOptions, new String[]{"\u662f", "\u5426"});
                        }
                    } else if(hoverText != null) {
                        // Item text scrolls with the shared listIndex, which subState 5 moves.
                        this.game.drawScrollText(graphics, this.menuBounds[IDX_MSG_START << 1], this.menuBounds[(IDX_MSG_START << 1) + 1], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1], this.menuBounds[(IDX_MSG_END << 1) + 1] - this.menuBounds[(IDX_MSG_START << 1) + 1], hoverText, this.listIndex, false, 1, false);
                    }
                }
                break;
            }
            case 3: {
                // The chapter-rating screen draws without checking uiData first.
                this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
                if(this.mode == 0) {
                    this.game.drawSprite(graphics, this.game.uiData, this.mainBounds[this.mainBounds.length - 2] - (MapScene.counters[3] / 4) % 2, this.mainBounds[this.mainBounds.length - 1] - (MapScene.counters[3] / 4) % 2, 12, -1);
                }

                // Only the row at cursor shows its details. Its arrow sits at pair row + 4, and
                // its columns use pairs 0 onward.
                for(int row = 0; row < this.state.chapterRatings.length; ++row) {
                    if(row == this.cursor) {
                        this.game.drawSprite(graphics, this.game.uiData, this.mainBounds[(row + 4) << 1] - (MapScene.counters[3] / 4) % 2, this.mainBounds[((row + 4) << 1) + 1] - (MapScene.counters[3] / 4) % 2, 12, -1);

                        for(int column = 0; column < this.state.chapterRatings[row].length; ++column) {
                            if(this.state.chapterRatings[row][column] != -1) {
                                // The last column is a rating icon (frame 21, part equal to the
                                // value) and earlier columns are numbers. A value of -1 shows the
                                // placeholder part 63 of frame 17.
                                if(column == this.state.chapterRatings[row].length - 1) {
                                    this.game.drawSprite(graphics, this.game.uiData, this.mainBounds[column << 1], this.mainBounds[(column << 1) + 1], 21, this.state.chapterRatings[row][column]);
                                } else {
                                    this.game.drawNumber(graphics, this.mainBounds[column << 1], this.mainBounds[(column << 1) + 1], this.state.chapterRatings[row][column], 1, 20);
                                }
                            } else {
                                this.game.drawSprite(graphics, this.game.uiData, this.mainBounds[column << 1], this.mainBounds[(column << 1) + 1], 17, 63);
                            }
                        }
                    }
                }

                if(this.game.overlayFrames.size() > 0) {
                    int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                    this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
                }
                break;
            }
            case 4: {
                if(this.game.uiData != null) {
                    this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, -1);
                    if(this.mode == 0) {
                        this.game.drawSprite(graphics, this.game.uiData, this.portraitBounds[this.portraitBounds.length - 2] - (MapScene.counters[3] / 4) % 2, this.portraitBounds[this.portraitBounds.length - 1] - (MapScene.counters[3] / 4) % 2, 12, -1);
                    }

                    // The portrait frame is stepCount >> 16. It is centred in the view, shifted by
                    // scrollOffset and clipped to the rectangle between pairs 0 and 1.
                    this.game.drawFrameClipped(graphics, this.game.portraitData, (this.portraitBounds[IDX_VIEW_BOTTOM<<1] + this.portraitBounds[0]) / 2 + this.scrollOffset, (this.portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1] + this.portraitBounds[1]) / 2, this.state.stepCount >> 16, -1, new short[]{this.portraitBounds[0], this.portraitBounds[1], this.portraitBounds[IDX_VIEW_BOTTOM<<1], this.portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1]});

                    // The first entry of categorySlots for this frame that equals counterOp(2, 0,
                    // false) decides where the marker goes. The marker is the last frame of
                    // portraitData, drawn at that entry's slotPositions pair.
                    for(int index = 0; index < GameCanvas.categorySlots[this.state.stepCount >> 16].length; ++index) {
                        if(GameCanvas.categorySlots[this.state.stepCount >> 16][index] == this.state.counterOp(2, 0, false)) {
                            this.game.drawFrameClipped(graphics, this.game.portraitData, this.slotPositions[this.state.stepCount >> 16][index << 1] + this.scrollOffset, this.slotPositions[this.state.stepCount >> 16][(index << 1) + 1], GameCanvas.frameCount(this.game.portraitData) - 1, -1, new short[]{this.portraitBounds[0], this.portraitBounds[1], this.portraitBounds[IDX_VIEW_BOTTOM<<1], this.portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1]});
                            break;
                        }
                    }

                    // Arrows appear only once the portrait view has focus (mode not 0). The
                    // portrait's full bounds are measured at the same centre used for drawing.
                    if(this.mode != 0) {
                        short[] bounds = new short[4];
                        this.game.getSpriteBounds((this.portraitBounds[IDX_VIEW_BOTTOM<<1] + this.portraitBounds[0]) / 2, (this.portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1] + this.portraitBounds[1]) / 2, this.game.portraitData, this.state.stepCount >> 16, bounds, -1);
                        // scroll arrows only when the portrait is wider than the view
                        if(this.portraitBounds[IDX_VIEW_BOTTOM<<1] - this.portraitBounds[0] < bounds[2] - bounds[0]) {
                            // A left arrow shows while the shifted view edge is still to the right
                            // of the portrait's left edge, meaning more portrait lies to the left.
                            // The right arrow applies the mirror test. Both bob one pixel every
                            // two ticks.
                            if(this.portraitBounds[0] + this.scrollOffset > bounds[0]) {
                                this.game.drawSprite(graphics, this.game.arrowData, this.portraitBounds[IDX_LEFT<<1] + MapScene.counters[3] / 2 % 2, this.portraitBounds[(IDX_LEFT<<1) + 1], 0, 3);
                            }

                            if(this.portraitBounds[IDX_VIEW_BOTTOM<<1] + this.scrollOffset < bounds[2]) {
                                this.game.drawSprite(graphics, this.game.arrowData, this.portraitBounds[IDX_RIGHT<<1] - MapScene.counters[3] / 2 % 2, this.portraitBounds[(IDX_RIGHT<<1) + 1], 0, 1);
                            }
                        }
                    }

                    if(this.game.overlayFrames.size() > 0) {
                        int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                        this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
                    }
                }
                break;
            }
            case 5: {
                if(this.game.uiData != null) {
                    this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, -1);
                    if(this.mode == 0) {
                        this.game.drawSprite(graphics, this.game.uiData, this.tabBounds[this.tabBounds.length - 2] - (MapScene.counters[3] / 4) % 2, this.tabBounds[this.tabBounds.length - 1] - (MapScene.counters[3] / 4) % 2, 12, -1);
                    }

                    // messageLines is filled by run while mode 0 highlights this entry, so the
                    // panel stays blank until then.
                    if(this.messageLines != null) {
                        this.game.drawScrollText(graphics, this.tabBounds[IDX_PANEL_TOP << 1], this.tabBounds[(IDX_PANEL_TOP << 1) + 1], this.tabBounds[IDX_PANEL_BOTTOM << 1] - this.tabBounds[IDX_PANEL_TOP << 1], this.tabBounds[(IDX_PANEL_BOTTOM << 1) + 1] - this.tabBounds[(IDX_PANEL_TOP << 1) + 1], this.messageLines, this.listIndex, false, 0, false);
                    }

                    if(this.game.overlayFrames.size() > 0) {
                        int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                        this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
                    }
                }
                break;
            }
            case 6: {
                if(this.game.uiData != null) {
                    this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, -1);
                    // Entries are spread evenly: for example, with the column from y 40 to 160 and
                    // 6 entries, spacing is 20. The first entry sits one entry height below the
                    // column top.
                    short itemHeight = this.state.canvas.getFrameHeight(this.game.uiData, 22, 0);
                    int spacing = (this.slotBounds[(IDX_ENTRIES_BOTTOM << 1) + 1] - this.slotBounds[1]) / GameCanvas.menuCodes[1].length;
                    int top = itemHeight + this.slotBounds[1];
                    for(int row = 0; row < GameCanvas.menuCodes[1].length; ++row) {
                        // The highlight (frame 23) is drawn before the entry so the entry stays on
                        // top. Each entry is part menuCodes[1][row] of frame 22.
                        if(row == this.cursor) {
                            this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth >> 1, top + row * spacing, 23, -1);
                        }
                        this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth >> 1, top + row * spacing, 22, GameCanvas.menuCodes[1][row]);
                    }
                    if(this.game.overlayFrames.size() > 0) {
                        int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                        this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
                    }
                    // On this screen the blinking arrow is drawn after the overlay, so it stays
                    // visible above it.
                    if (this.mode == 0) {
                        this.game.drawSprite(graphics, this.game.uiData, this.slotBounds[this.slotBounds.length - 2] - (MapScene.counters[3] / 4) % 2, this.slotBounds[this.slotBounds.length - 1] - (MapScene.counters[3] / 4) % 2, 12, -1);
                    }
                }
                break;
            }
            default:
                break;
        }
        // The action popup is drawn over whichever screen is showing, except while the enhancement
        // dialog is open.
        if(this.subState != 6 && popupIndex != -1) {
            drawPopupMenu(graphics, -1, -1, actionLines, 0);
        }
    }

    /**
     * Draws stat bars whose filled width follows the ratio of two player stats.
     * @param graphics graphics context
     * @param frames image atlas
     * @param frame frame index
     * @param x X position
     * @param y Y position
     * @param firstPart first bar part
     * @param showValues whether the stat values are drawn next to the bars
     */
    public final void paintStatBars(Graphics graphics, Vector frames, int frame, int x, int y, int firstPart, boolean showValues) {
        // Two bars, each from a pair of stats: bar one uses stats 2 and 8, bar two uses stats 20
        // and 9. The first stat of a pair is the fill amount and the second is its maximum.
        int[] statPairs = new int[]{2, 8, 20, 9};
        for(int part = firstPart; part < statPairs.length / 2 + firstPart; ++part) {
            // The clip rectangle starts as the full part's bounds. Its right edge is then moved to
            // the left edge plus fullWidth * first / second. For example, width 60 with 30 of 120
            // gives 15 pixels. The multiplication happens before the division, so the rounding is
            // done once.
            short fullWidth = this.state.canvas.getFrameWidth(frames, frame, part);
            this.state.canvas.getFrameHeight(frames, frame, part);
            short[] bounds = new short[]{0, 0, 0, 0};
            this.state.canvas.getSpriteBounds(x, y, frames, frame, bounds, part);
            bounds[2] = (short)(fullWidth * this.state.player.getStat(statPairs[(part - firstPart) << 1]) / this.state.player.getStat(statPairs[((part - firstPart) << 1) + 1]) + bounds[0]);
            this.game.drawFrameClipped(graphics, frames, x, y, frame, part, bounds);
            // Labels read first, separator, second. The separator (frame 17, part 64) sits 3
            // pixels after the first number's returned width, and the second number sits 6 pixels
            // after it, all centred vertically on the bar.
            if(showValues) {
                int width = this.game.drawNumber(graphics, bounds[0] + 2, (bounds[1] + bounds[3]) / 2, this.state.player.getStat(statPairs[(part - firstPart) << 1]), 4, 53);
                this.game.drawSprite(graphics, frames, bounds[0] + 2 + width + 3, (bounds[1] + bounds[3]) / 2, 17, 64);
                this.game.drawNumber(graphics, bounds[0] + 2 + width + 6, (bounds[1] + bounds[3]) / 2, this.state.player.getStat(statPairs[((part - firstPart) << 1) + 1]), 4, 53);
            }
        }
    }

    /**
     * Draws focus highlight.
     * @param graphics graphics context
     * @param x X position
     * @param y Y position
     * @param color color
     */
    private static void drawSelectionRing(Graphics graphics, int x, int y, int color) {
        // Two nested squares one pixel apart form a two-pixel outline around a 20 by 20 area
        // centred on (x, y).
        graphics.setColor(color);
        graphics.drawRect(x - 10, y - 10, 20, 20);
        graphics.drawRect(x - 9, y - 9, 18, 18);
    }

    /** Draws the scroll indicator. */
    private void drawScrollBar(Graphics graphics, int x, int y, int rowCount, int visibleRows, int currentRow, int height) {
        // Nothing is drawn for fewer than three rows. The thumb covers 3 / rowCount of the height.
        // For example, height 90 with 6 rows gives a 45-pixel thumb. Rows up to 3 keep it at the
        // top; past that it moves (height - thumb) * (currentRow - 3) / (rowCount - 3), so row 5
        // gives 45 * 2 / 3 = 30.
        if(rowCount >= 3) {
            int thumbHeight = height * 3 / rowCount;
            int thumbTop = 0;
            if(rowCount != 3) {
                thumbTop = currentRow > 3 ? (height - thumbHeight) * (currentRow - 3) / (rowCount - 3) : 0;
            }

            // The thumb body is the space between two 5-pixel caps, filled with 5-pixel pieces and
            // rounded up. A 45-pixel thumb gives 35 / 5 = 7 pieces, a 47-pixel thumb gives 8, and
            // a thumb under 10 pixels gives none.
            int pieces = (thumbHeight - 5 - 5) / 5 + ((thumbHeight - 5 - 5) % 5 == 0 ? 0 : (thumbHeight - 5 - 5 < 0 ? 0 : 1));

            for(int piece = 0; piece < pieces; ++piece) {
                this.game.drawSprite(graphics, this.game.uiData, x, y + thumbTop + 5 + piece * 5, 13, 1);
            }

            // Caps are drawn after the body so they cover its ends. The top cap sits at the thumb
            // top and the bottom cap 5 pixels above the thumb's end.
            this.game.drawSprite(graphics, this.game.uiData, x, y + thumbTop, 13, 0);
            this.game.drawSprite(graphics, this.game.uiData, x, y + thumbTop + thumbHeight - 5, 13, 2);
        }
    }

    /** Sets the wrapped text of the message panel, or the default text for null. */
    private void setMessage(String text) {
        // A null text shows one default line from label group 19. Any other text is split at '|'
        // and wrapped to the panel width minus 4.
        if(text == null) {
            this.messageLines = new String[]{GameCanvas.getLabel(GameCanvas.labels[19], 7)};
        } else {
            this.messageLines = this.game.wrapText(text, '|', this.tabBounds[IDX_PANEL_BOTTOM << 1] - this.tabBounds[IDX_PANEL_TOP << 1] - 4);
        }

    }

    /** Refreshes the preview of each stat after the selected item is equipped. */
    private void refreshStatPreview(int itemId) {
        // Only items whose attribute 1 is 1 to 3 get a preview; any other ID, including 0, clears
        // statDeltas. Callers pass 0 to remove the preview. The temporary equip uses slot
        // attribute 1 minus 1 and the bag index in cursor, so cursor must point at this item in
        // the bag.
        if(itemId > 0 && this.state.player.queryAttribute(itemId, 1, null) > 0 && this.state.player.queryAttribute(itemId, 1, null) <= 3) {
            for(int index = 0; index < this.statIndices.length; ++index) {
                this.statBefore[index] = this.state.player.getStat(this.statIndices[index]);
            }

            int slot = this.state.player.queryAttribute(itemId, 1, null) - 1;
            // equip temporarily, measure, then swap back
            this.state.player.equipSlot(slot, this.cursor);
            // The differences are read between the two equipSlot calls, while the item is in
            // place. For example, attack 12 before and 15 during gives +3.
            this.statDeltas = new int[6];
            for(int index = 0; index < this.statIndices.length; ++index) {
                this.statDeltas[index] = this.state.player.getStat(this.statIndices[index]) - this.statBefore[index];
            }
            this.state.player.equipSlot(slot, this.cursor);
        } else {
            this.statDeltas = null;
        }

    }

    /** Draws one popup menu centred on screen. */
    private void drawPopupMenu(Graphics graphics, int x, int y, String[] lines, int unused) {
        // The box is centred on screen. It is as wide as the widest line plus 16 and as tall as
        // the lines plus 16. For example, 3 lines at height 14 give a 58-pixel box.
        if(lines != null) {
            int[] widths = new int[lines.length];
            int textWidth;
            int boxWidth = (textWidth = this.game.measureText(lines, widths, false)) + 16;
            int boxHeight = lines.length * this.game.lineHeight + 16;
            int left = (GameCanvas.screenWidth - boxWidth) / 2;
            int top = (GameCanvas.screenHeight - boxHeight) / 2;
            this.game.drawPanel(graphics, left, top, boxWidth, boxHeight, 15466420);
            int textX = left + 8;
            int textY = top + (boxHeight - lines.length * this.game.lineHeight) / 2;
            // Each line is centred within the widest line's width. The row at popupIndex is red
            // and gets the blinking arrow at the right end of the text area.
            graphics.setColor(-1);

            for(int row = 0; row < lines.length; ++row) {
                if(row == this.popupIndex) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(-1);
                }

                graphics.drawString(lines[row], textX + (textWidth - widths[row]) / 2, textY + row * this.game.lineHeight, 0);
                if(row == this.popupIndex) {
                    this.game.drawSprite(graphics, this.game.uiData, left + textWidth - (MapScene.counters[3] / 4) % 2, textY + row * this.game.lineHeight - (MapScene.counters[3] / 4) % 2, 12, -1);
                }
            }

        }
    }

    /** Handles input for the menu screens. */
    final void run(int key) {
        // The label lets nested switches, such as the subState and system-menu actions, leave the
        // mode switch in one step.
        outer:
        switch(this.mode) {
            case 0:
                // Keys 20 and 17 act as back everywhere in this class, while 19, 12 and 5 act as
                // confirm. The main menu also accepts 14 and 8 as confirm.
                menuIndex = this.game.selectIndex(menuIndex, this.game.splitLines(GameCanvas.labels[2]).length, key, 19);

                // Text for the message panel is filled lazily, the first time its entry is
                // highlighted. It comes from the selected quest when there is one, or the default
                // label otherwise.
                if (this.messageLines == null && GameCanvas.menuCodes[2][menuIndex] + 1 == 5) {
                    // The quest text comes from column 0 of optionSource at
                    // NpcRunner.selectedQuest.
                    String[] text = new String[] { "" };
                    if (NpcRunner.selectedQuest >= 0) {
                        GameCanvas.tableValue(this.game.optionSource, NpcRunner.selectedQuest, 0, 0, text, false);
                        setMessage(text[0]);
                    } else {
                        setMessage(null);
                    }
                }

                // Back leaves the menus through counterOp(0, 6, true), after clearing the player's
                // flags and resetting the selection to the first entry. Entry 0 can never be
                // opened, since confirm requires menuIndex not 0.
                if(this.game.isKeyPressed(20) || this.game.isKeyPressed(17)) {
                    this.state.counterOp(0, 6, true);
                    this.state.player.clearFlags();
                    menuIndex = 0;
                    this.game.clearInput();
                } else if((this.game.isKeyPressed(19) || this.game.isKeyPressed(12) || this.game.isKeyPressed(5) || this.game.isKeyPressed(14) || this.game.isKeyPressed(8)) && menuIndex != 0) {
                    resetView(GameCanvas.menuCodes[2][menuIndex] + 1);
                }
                this.game.clearInput();
                break;
            case 1:
                // The stat screen only listens for back.
                if(this.game.isKeyPressed(20) || this.game.isKeyPressed(17)) {
                    this.resetView(0);
                }

                this.game.clearInput();
                return;
            case 2:
                switch(this.subState) {
                    case 0:
                        // The condition reduces to cursor >= 3 on either side. So key 13 or 2
                        // pressed while the cursor is in the first row leaves the screen like the
                        // back key. Any other input is handled as navigation.
                        if(!this.game.isKeyPressed(13) && !this.game.isKeyPressed(2) || (!onEquippedSide || cursor >= 3) && (onEquippedSide || cursor >= 3)) {
                            // The old cursor is kept so the bag preview is rebuilt only when the
                            // cursor actually moves, not on every frame.
                            int previous = cursor;
                            if(onEquippedSide) {
                                // The right column (cursor 2 or 5) with the right key crosses to
                                // the bag. The bag's left column with the left key crosses back in
                                // the bag's key handling.
                                if ((cursor + 1) % 3 == 0 && (game.isKeyPressed(16) || game.isKeyPressed(6))) {
                                    // Crossing sides resets cursor to 0, the top-left cell of the
                                    // other grid.
                                    onEquippedSide = !onEquippedSide;
                                    cursor = 0;
                                } else {
                                    // The equipped side is a 6-cell grid of 3 columns and 2 rows:
                                    // quick slots in the top row and consumables below.
                                    cursor = game.selectGridIndex(cursor, 6, key, 15, 3, 2);
                                }
                            } else if (cursor % 3 == 0 && (game.isKeyPressed(15) || game.isKeyPressed(4))) {
                                onEquippedSide = !onEquippedSide;
                                cursor = 0;
                            } else {
                                cursor = game.selectGridIndex(cursor, Hero.slotCount, key, 15, 3, Hero.slotCount / 3 + (Hero.slotCount % 3 == 0 ? 0 : 1));
                            }

                            // selectedItemId follows the cursor each frame. On the equipped side
                            // the stat preview is always cleared; on the bag side it tracks the
                            // focused item.
                            if(onEquippedSide) {
                                if(cursor < 3) {
                                    selectedItemId = Hero.quickSlots[cursor][0];
                                } else {
                                    selectedItemId = Hero.consumables[cursor - 3][0];
                                }
                                this.refreshStatPreview(0);
                            } else {
                                if(cursor < Hero.slotCount) {
                                    selectedItemId = Hero.slots[cursor][0];
                                } else {
                                    selectedItemId = 0;
                                }
                                if(previous != cursor) {
                                    refreshStatPreview(selectedItemId);
                                }
                            }

                            // Back clears the preview, applies savedHealth to stat 2 through
                            // changeStat and returns to the main menu.
                            if(this.game.isKeyPressed(20) || this.game.isKeyPressed(17)) {
                                pageStart = 0;
                                refreshStatPreview(0);
                                this.state.player.changeStat(savedHealth, 2, true);
                                resetView(0);
                            } else if(this.game.isKeyPressed(19) || this.game.isKeyPressed(12) || this.game.isKeyPressed(5)) {
                                // Confirm opens a popup suited to the focused item: subState 1 for
                                // bag equipment, 2 for other bag items, 4 for an equipped item and
                                // 3 for a consumable. Empty bag cells and empty quick slots open
                                // nothing, but a consumable entry always opens its popup.
                                if(!onEquippedSide) {
                                    if(selectedItemId != 0) {
                                        popupIndex = 0;
                                        selectedEquipSlot = this.state.player.queryAttribute(selectedItemId, 1, null);
                                        // Attribute 1 up to 3 marks equipment, which gets the
                                        // equip/enhance/sell/details popup. Anything else gets
                                        // the bag item's use/details popup.
                                        if(selectedEquipSlot <= 3) {
                                            actionLines = this.game.splitLines(GameCanvas.labels[13]);
                                            subState = 1;
                                        } else {
                                            actionLines = this.game.splitLines(GameCanvas.labels[15]);
                                            subState = 2;
                                        }
                                    }
                                } else if(cursor < 3) {
                                    if(selectedItemId != 0) {
                                        popupIndex = 0;
                                        actionLines = this.game.splitLines(GameCanvas.labels[10]);
                                        subState = 4;
                                    }
                                } else {
                                    popupIndex = 0;
                                    actionLines = this.game.splitLines(GameCanvas.labels[15]);
                                    subState = 3;
                                }
                            }
                            // Keeps the cursor row inside the three visible rows. For example,
                            // cursor 13 is row 4, which gives pageStart 2, so rows 2 to 4 show.
                            // Cursors on the equipped side stay below 6, so there it gives 0.
                            pageStart = cursor / 3 >= 3 ? cursor / 3 - 3 + 1 : 0;
                            break;
                        }
                        // Same cleanup as the back key.
                        pageStart = 0;
                        refreshStatPreview(0);
                        this.state.player.changeStat(savedHealth, 2, true);
                        resetView(0);
                        break outer;
                    case 1:
                        // bag item: equip, enhance, sell or details
                        switch(this.game.pollChoice(this.actionLines, key)) {
                            // -1 and the last line close the popup. Return values with no case
                            // leave it open.
                            case -1:
                            case 4:
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 0:
                                // Equipping changes what the bag slot at cursor holds, so the ID
                                // and preview are read again from that same slot afterward.
                                this.state.player.equipSlot(selectedEquipSlot - 1, this.cursor);
                                selectedItemId = Hero.slots[this.cursor][0];
                                refreshStatPreview(selectedItemId);
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 1:
                                // Enhancement level is column 2 for bag items, with a maximum of
                                // 3. The chance and cost come from attributes 11 + 2 * level and
                                // 12 + 2 * level; level 1 reads 13 and 14. At level 3, message 19
                                // appears and the popup stays open.
                                if(Hero.slots[cursor][2] < 3) {
                                    confirmOptions = game.wrapText("成功率：" + this.state.player.queryAttribute(Hero.slots[this.cursor][0], 11 + (Hero.slots[this.cursor][2] << 1), null) +
                                            ", 金钱：" + this.state.player.queryAttribute(Hero.slots[this.cursor][0], 12 + (Hero.slots[this.cursor][2] << 1), null) + "?", '^', menuBounds[IDX_NO << 1] - menuBounds[IDX_YES << 1] - 4);
                                    // The popup's subState is saved so the dialog can return to
                                    // it.
                                    returnState = subState;
                                    subState = 6;
                                    break;
                                }
                                this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 19));
                                break;
                            case 2:
                                // The sale value is read before useSlot, because useSlot changes
                                // what slot cursor holds. It is one tenth of attribute 9, the same
                                // number the bag view shows.
                                this.state.player.values[6] += this.state.player.queryAttribute(selectedItemId, 9, null) / 10;
                                // Once useSlot runs, the cursor slot may hold something else,
                                // which is why the ID is read again below.
                                Hero.useSlot(this.cursor);
                                selectedItemId = Hero.slots[this.cursor][0];
                                refreshStatPreview(0);
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 3:
                                // Clearing actionLines hides the popup while the details scroll.
                                // subState 5 rebuilds it on the way back.
                                this.actionLines = null;
                                if(this.onEquippedSide) {
                                    this.game.showItem(Hero.quickSlots[cursor][0], Hero.quickSlots[cursor][1], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                } else {
                                    if(this.cursor < Hero.slotCount) {
                                        this.selectedItemId = Hero.slots[this.cursor][0];
                                    }
                                    this.game.showItem(selectedItemId, Hero.slots[this.cursor][2], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                }
                                returnState = subState;
                                subState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // bag item that is not equipment: use or details
                        switch(this.game.pollChoice(actionLines, key)) {
                            case -1:
                            case 2:
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 0:
                                // Uses the bag item at cursor, then reads the slot again for
                                // whatever is left.
                                Hero.useSlot(cursor);
                                selectedItemId = Hero.slots[this.cursor][0];
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 1:
                                this.actionLines = null;
                                if(this.onEquippedSide) {
                                    this.game.showItem(Hero.quickSlots[cursor][0], Hero.quickSlots[cursor][1], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                } else {
                                    if(this.cursor < Hero.slotCount) {
                                        this.selectedItemId = Hero.slots[this.cursor][0];
                                    }
                                    this.game.showItem(selectedItemId, Hero.slots[this.cursor][2], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                }
                                returnState = subState;
                                subState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // consumable: use or details
                        switch(this.game.pollChoice(actionLines, key)) {
                            case -1:
                            case 2:
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 0:
                                // The consumable index is cursor - 3, matching the layout of the
                                // equipped grid.
                                if(this.state.player.useConsumable(this.cursor - 3)) {
                                    // Health is captured again after a successful use. The restore
                                    // on leaving the view then keeps the consumable's effect
                                    // instead of rolling it back. A failed use leaves the popup
                                    // open.
                                    savedHealth = this.state.player.getStat(2);
                                    popupIndex = -1;
                                    subState = 0;
                                }
                                break;
                            case 1: {
                                this.actionLines = null;
                                // Consumable details are shown at enhancement level 0.
                                this.game.showItem(Hero.consumables[this.cursor - 3][0], 0, this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                returnState = subState;
                                subState = 5;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // equipped item: enhance, take off or details
                        switch(this.game.pollChoice(this.actionLines, key)) {
                            case -1:
                            case 3:
                                popupIndex = -1;
                                subState = 0;
                                break;
                            case 0:
                                // Equipped items keep their enhancement level in column 1 of
                                // Hero.quickSlots, so the chance and cost attributes are picked
                                // from that level.
                                if(Hero.quickSlots[cursor][1] < 3) {
                                    confirmOptions = game.wrapText("成功率：" + this.state.player.queryAttribute(Hero.quickSlots[this.cursor][0], 11 + (Hero.quickSlots[this.cursor][1] << 1), null) +
                                            ", 金钱：" + this.state.player.queryAttribute(Hero.quickSlots[this.cursor][0], 12 + (Hero.quickSlots[this.cursor][1] << 1), null) + "?", '^', menuBounds[IDX_NO << 1] - menuBounds[IDX_YES << 1] - 4);
                                    returnState = subState;
                                    subState = 6;
                                    break;
                                }
                                this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 19));
                                break;
                            case 1:
                                // Unequipping needs bag space. When the bag is full, message 8
                                // appears and the popup stays. Quick slot 0 is never unequipped:
                                // message 24 appears instead, and the popup still closes.
                                if(!Hero.isFull()) {
                                    if(cursor != 0) {
                                        this.state.player.unequipSlot(this.cursor);
                                    } else {
                                        this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 24));
                                    }
                                    popupIndex = -1;
                                    subState = 0;
                                    break;
                                }
                                this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 8));
                                break;
                            case 2:
                                this.actionLines = null;
                                if(this.onEquippedSide) {
                                    // selectedItemId is refreshed here so returning from details
                                    // rebuilds the popup for this item.
                                    selectedItemId = Hero.quickSlots[cursor][0];
                                    this.game.showItem(selectedItemId, Hero.quickSlots[cursor][1], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                } else {
                                    if(this.cursor < Hero.slotCount) {
                                        this.selectedItemId = Hero.slots[this.cursor][0];
                                    }
                                    this.game.showItem(selectedItemId, Hero.slots[this.cursor][2], this.menuBounds[IDX_MSG_END << 1] - this.menuBounds[IDX_MSG_START << 1] - 8);
                                }
                                returnState = subState;
                                subState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // item details
                        if(this.game.isAnyKeyDown()) {
                            // Any key scrolls the text. Only back leaves: it clears hoverText,
                            // rebuilds the popup that was nulled on entry for the same item kind,
                            // restores the saved subState and moves the text cursor back to the
                            // top.
                            listIndex[0] = this.game.selectIndex(listIndex[0], hoverText.length, key, 12);
                            if(!this.game.isKeyPressed(20) && !this.game.isKeyPressed(17)) {
                                break;
                            }
                            game.clearInput();
                            hoverText = null;
                            if (!onEquippedSide) {
                                if(selectedItemId != 0) {
                                    popupIndex = 0;
                                    selectedEquipSlot = this.state.player.queryAttribute(selectedItemId, 1, null);
                                    if(selectedEquipSlot <= 3) {
                                        actionLines = this.game.splitLines(GameCanvas.labels[13]);
                                    } else {
                                        actionLines = this.game.splitLines(GameCanvas.labels[15]);
                                    }
                                }
                            } else if (cursor < 3) {
                                if (selectedItemId != 0) {
                                    popupIndex = 0;
                                    actionLines = this.game.splitLines(GameCanvas.labels[10]);
                                }
                            } else {
                                popupIndex = 0;
                                actionLines = this.game.splitLines(GameCanvas.labels[15]);
                            }
                            subState = returnState;
                            listIndex[0] = 0;
                        }
                        break;
                    case 6:
                        // enhancement confirmation
                        if(!this.game.isKeyPressed(20) && !this.game.isKeyPressed(17)) {
                            // Keys other than back and confirm are ignored while the dialog is
                            // open.
                            if(!this.game.isKeyPressed(19) && !this.game.isKeyPressed(12) && !this.game.isKeyPressed(5)) {
                                break;
                            }
                            if(!this.onEquippedSide) {
                                // The cost is deducted before the roll, so a failed attempt is
                                // still paid for. The attempt succeeds when randomInt(100) is
                                // below the chance attribute for the current level. With no money
                                // deducted, message 13 appears instead.
                                int cost = this.state.player.queryAttribute(Hero.slots[this.cursor][0], 12 + (Hero.slots[this.cursor][2] << 1), null);
                                if (this.state.player.values[6] >= cost) {
                                    this.state.player.values[6] -= cost;
                                    int roll = MapScene.randomInt(100);
                                    System.out.println("!rand===" + roll + " " + this.state.player.queryAttribute(Hero.slots[this.cursor][0], 11 + (Hero.slots[this.cursor][2] << 1), null));
                                    if (roll < this.state.player.queryAttribute(Hero.slots[this.cursor][0], 11 + (Hero.slots[this.cursor][2] << 1), null)) {
                                        this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 17));
                                        // A successful bag enhancement raises column 2 by one and
                                        // recomputes the preview at the new level.
                                        Hero.slots[this.cursor][2]++;
                                        refreshStatPreview(selectedItemId);
                                    } else {
                                        this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 18));
                                        System.out.println("强化失败 ");
                                    }
                                } else {
                                    this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 13));
                                    System.out.println("金钱不足 ");
                                }
                            } else {
                                int cost = this.state.player.queryAttribute(Hero.quickSlots[this.cursor][0], 12 + (Hero.quickSlots[this.cursor][1] << 1), null);
                                if (this.state.player.values[6] >= cost) {
                                    this.state.player.values[6] -= cost;
                                    int roll = MapScene.randomInt(100);
                                    System.out.println("rand===" + roll + " " + this.state.player.queryAttribute(Hero.quickSlots[this.cursor][0], 11 + (Hero.quickSlots[this.cursor][1] << 1), null));
                                    if (roll < this.state.player.queryAttribute(Hero.quickSlots[this.cursor][0], 11 + (Hero.quickSlots[this.cursor][1] << 1), null)) {
                                        this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 17));
                                        // applyBonus receives the old level with true before the
                                        // increment and the new level with false after it, so the
                                        // order of these three lines matters.
                                        this.state.player.applyBonus(Hero.quickSlots[this.cursor][0], Hero.quickSlots[this.cursor][1], true);
                                        Hero.quickSlots[this.cursor][1]++;
                                        this.state.player.applyBonus(Hero.quickSlots[this.cursor][0], Hero.quickSlots[this.cursor][1], false);
                                    } else {
                                        this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 18));
                                        System.out.println("强化失败 ");
                                    }
                                } else {
                                    this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 13));
                                    System.out.println("金钱不足 ");
                                }
                            }
                            // actionLines and popupIndex were left untouched on entry, so the
                            // popup reappears as soon as subState returns.
                            confirmOptions = null;
                            subState = returnState;
                            break;
                        }
                        game.clearInput();
                        hoverText = null;
                        // Back from the dialog rebuilds the popup for the focused item. On the
                        // equipped side the dialog can only be opened from a quick slot, so the
                        // equipped-item popup is the right one here.
                        if (!onEquippedSide) {
                            if(selectedItemId != 0) {
                                popupIndex = 0;
                                selectedEquipSlot = this.state.player.queryAttribute(selectedItemId, 1, null);
                                if(selectedEquipSlot <= 3) {
                                    actionLines = this.game.splitLines(GameCanvas.labels[13]);
                                } else {
                                    actionLines = this.game.splitLines(GameCanvas.labels[15]);
                                }
                            }
                        } else if (selectedItemId != 0) {
                            popupIndex = 0;
                            actionLines = this.game.splitLines(GameCanvas.labels[10]);
                        }
                        confirmOptions = null;
                        subState = returnState;
                        listIndex[0] = 0;
                        break;
                    default:
                        break;
                }
                // Every equipment-screen path ends by clearing input, except navigation's early
                // exit through break outer.
                this.game.clearInput();
                return;
            case 3:
                // Four entries. Key 13 or 2 while on the first entry leaves, just like back.
                if(!this.game.isKeyPressed(13) && !this.game.isKeyPressed(2) || this.cursor >= 1) {
                    this.cursor = this.game.selectIndex(this.cursor, 4, key, 12);
                    if(this.game.isKeyPressed(20) || this.game.isKeyPressed(17)) {
                        this.resetView(0);
                    }
                    this.game.clearInput();
                    return;
                }
                this.resetView(0);
                break;
            case 4:
                // portrait view
                this.game.choiceState = 0;
                // Scrolling is possible only when the portrait is wider than the view. Left moves
                // scrollOffset down by scrollStep, stopping where the view's left edge meets the
                // portrait's left edge. For example, view left 20, portrait left -40, offset -50
                // and step 10 give 20 - 50 - 10 = -40, which is at the limit, so the offset
                // becomes -60.
                if(!this.game.isKeyPressed(20) && !this.game.isKeyPressed(17) && !this.game.isKeyPressed(13) && !this.game.isKeyPressed(2)) {
                    short[] bounds = new short[4];
                    this.game.getSpriteBounds((this.portraitBounds[IDX_VIEW_BOTTOM<<1] + this.portraitBounds[0]) / 2, (this.portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1] + this.portraitBounds[1]) / 2, this.game.portraitData, this.state.stepCount >> 16, bounds, -1);
                    if(this.portraitBounds[IDX_VIEW_BOTTOM<<1] - this.portraitBounds[0] < bounds[2] - bounds[0]) {
                        if(this.game.isKeyPressed(15) || this.game.isKeyPressed(4)) {
                            if(this.portraitBounds[0] + this.scrollOffset - this.scrollStep <= bounds[0]) {
                                this.scrollOffset = bounds[0] - this.portraitBounds[0];
                            } else {
                                this.scrollOffset -= this.scrollStep;
                            }

                            System.out.println("LEFT");
                            break;
                        }
                        if(this.game.isKeyPressed(16) || this.game.isKeyPressed(6)) {
                            // Mirror of the left clamp: the offset stops where the view's right
                            // edge meets the portrait's right edge.
                            if(this.portraitBounds[IDX_VIEW_BOTTOM<<1] + this.scrollOffset + this.scrollStep >= bounds[2]) {
                                this.scrollOffset = bounds[2] - this.portraitBounds[IDX_VIEW_BOTTOM<<1];
                            } else {
                                this.scrollOffset += this.scrollStep;
                            }

                            System.out.println("RIGHT");
                        }
                    }
                    return;
                }
                // Back, or key 13 or 2, leaves the portrait view.
                this.resetView(0);
                break;
            case 5:
                // message panel
                if((!this.game.isKeyPressed(13) && !this.game.isKeyPressed(2) || listIndex[0] > 0) && !this.game.isKeyPressed(20) && !this.game.isKeyPressed(17)) {
                    // Scrolls through the message lines. Back, or key 13 or 2 while on the first
                    // line, leaves and resets the text cursor to -1.
                    listIndex[0] = this.game.selectIndex(listIndex[0], this.messageLines.length, key, 12);
                    return;
                }
                subState = 0;
                listIndex[0] = -1;
                resetView(0);
                pageStart = 0;
                break;
            case 6:
                // system menu
                if(this.game.choiceState == 1) {
                    // choiceState 1 comes back from the question shown by action 5 below. It
                    // returns to the map like back does, then saves.
                    this.state.counterOp(0, 6, true);
                    menuIndex = 0;
                    resetView(0);
                    this.cursor = -1;
                    this.game.choiceState = 0;
                    this.state.save();
                    return;
                }
                this.game.choiceState = 0;
                // Navigation over as many entries as label group 1 has lines. Key 13 or 2 on the
                // first entry leaves, as back does.
                if(!this.game.isKeyPressed(13) && !this.game.isKeyPressed(2) || this.cursor >= 1) {
                    this.cursor = this.game.selectIndex(this.cursor, this.game.splitLines(GameCanvas.labels[1]).length, key, 12);
                    if(!this.game.isKeyPressed(20) && !this.game.isKeyPressed(17)) {
                        if(!this.game.isKeyPressed(19) && !this.game.isKeyPressed(12) && !this.game.isKeyPressed(5)) {
                            break;
                        }
                        // The action is chosen by the entry's menuCodes[1] value, not its
                        // position.
                        switch(GameCanvas.menuCodes[1][this.cursor]) {
                            case 0:
                                // Action 0 leaves the menus the same way back from the main menu
                                // does, and also marks the scene dirty.
                                this.state.dirtyFlags = 127;
                                menuIndex = 0;
                                resetView(0);
                                this.cursor = -1;
                                this.game.clearInput();
                                this.state.player.clearFlags();
                                this.state.counterOp(0, 6, true);
                                break outer;
                            case 1:
                                break outer;
                            case 2:
                                // Action 2 toggles a setting and shows label 4 or 5 of group 4,
                                // depending on the new state.
                                if(this.state.toggleSetting()) {
                                    this.game.showDialog(GameCanvas.getLabel(GameCanvas.labels[4], 4), null, 1, 8);
                                } else {
                                    this.game.showDialog(GameCanvas.getLabel(GameCanvas.labels[4], 5), null, 1, 8);
                                }
                                this.state.dirtyFlags = 127;
                                this.game.clearInput();
                                break outer;
                            case 3:
                                this.game.showHelp = true;
                                break outer;
                            case 4:
                                // The info text is label group 3, split at '|' and wrapped to the
                                // screen width minus 10, with its scroll cursor at the top.
                                this.game.infoLines = this.game.wrapText(GameCanvas.labels[3], '|', GameCanvas.screenWidth - 10);
                                listIndex[0] = 0;
                                this.game.showInfo = true;
                                this.game.showInfoFrame = true;
                                break outer;
                            case 5:
                                this.state.dirtyFlags = 127;
                                this.game.clearInput();
                                // The answer to this question is read at the top of mode 6 on a
                                // later call.
                                if(this.game.choiceState == 0) {
                                    this.game.showChoice(GameCanvas.getLabel(GameCanvas.labels[4], 17), 5);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    resetView(0);
                    return;
                }
                resetView(0);
                return;
            default:
                break;
        }
    }

    /**
     * Switches into the item-list screen.
     * @param source list source type
     * @param sourceIndex index of the list within the source
     */
    final void enterScreen(int source, int sourceIndex) {
        // Sources 0, 1 and 2 each pick a column of shopData for row sourceIndex. Any other source
        // only stores the index and changes nothing else.
        this.listSourceIndex = sourceIndex;
        switch(source) {
            case 0:
            case 1:
            case 2: {
                Vector lists = this.game.shopData;
                // The list is always 21 entries, three rows of 7, and cleared to 0 when reused. An
                // empty text splits into one empty line and parses nothing, so every entry stays
                // 0.
                if(itemIndex == null) {
                    itemIndex = new int[21];
                } else {
                    for(int index = 0; index < itemIndex.length; ++index) {
                        itemIndex[index] = 0;
                    }
                }

                String[] text = new String[]{""};
                GameCanvas.tableValue(lists, this.listSourceIndex, source, 0, text, false);
                String[] parts;
                int count;
                if((count = (parts = this.game.splitLines(text[0])).length) > 1 || count == 1 && !parts[0].equals("")) {
                    for(int index = 0; index < count; ++index) {
                        itemIndex[index] = Integer.parseInt(parts[index]);
                    }
                }

                // Entering the list resets the tick counter, the sub-state, the menus and the
                // cursor, moves the scene through counterOp(0, 8, true) and shows the first
                // entry's description.
                this.game.pressState = 0;
                this.state.dirtyFlags = 127;
                this.game.clearInput();
                MapScene.counters[3] = 0;
                this.subState = 0;
                this.mode = 0;
                menuIndex = 0;
                this.state.counterOp(0, 8, true);
                this.cursor = 0;
                this.game.showItem(itemIndex[this.cursor], 0, this.listBounds[IDX_LIST_BOTTOM << 1] - this.listBounds[IDX_LIST_TOP << 1] - 8);
                MapScene.counters[3] = 0;
                break;
            }
            default:
                break;
        }
    }

    /** Handles input for the item-list screen. */
    final void runMenu(int key) {
        // A key of 0 skips handling, but input is still cleared and the tick counter still
        // advances, which keeps the blinking arrow and overlay animated.
        if(key != 0) {
            outer:
            switch(this.subState) {
                case 0:
                    // Back clears itemIndex and hoverText, returns the cursor to -1 and leaves
                    // through counterOp(0, 6, true).
                    if(this.game.isKeyPressed(20) || this.game.isKeyPressed(17)) {
                        this.mode = 0;
                        this.cursor = -1;
                        itemIndex = null;
                        hoverText = null;
                        this.state.player.clearFlags();
                        this.state.counterOp(0, 6, true);
                    } else if(this.game.isKeyPressed(19) || this.game.isKeyPressed(12) || this.game.isKeyPressed(5)) {
                        // Only entries with a positive ID open the purchase popup.
                        if(itemIndex[this.cursor] > 0) {
                            this.popupIndex = 0;
                            this.actionLines = this.game.splitLines(GameCanvas.labels[7]);
                            this.selectedItemId = itemIndex[this.cursor];
                            this.subState = 1;
                        }
                    } else {
                        int previous = this.cursor;
                        // A 7-column grid over 21 entries gives 21 / 7 = 3 rows. The description
                        // is refreshed only when the cursor moves.
                        this.cursor = this.game.selectGridIndex(this.cursor, itemIndex.length, key, 15, 7, itemIndex.length / 7 + (itemIndex.length % 7 == 0 ? 0 : 1));
                        if(previous != this.cursor) {
                            this.game.showItem(itemIndex[this.cursor], 0, this.listBounds[IDX_LIST_BOTTOM << 1] - this.listBounds[IDX_LIST_TOP << 1] - 8);
                            MapScene.counters[3] = 0;
                        }
                    }
                    break;
                case 1:
                    // purchase confirmation
                    switch(this.game.pollChoice(this.actionLines, key)) {
                        case -1:
                        case 1:
                            break;
                        case 0:
                            // The purchase price is the full attribute 9, ten times the sale value
                            // in the bag. Money is checked first, then bag space, and each failure
                            // shows its own message. A success also calls npcRunner.addItem with
                            // the ID.
                            if(this.state.player.values[6] >= this.state.player.queryAttribute(this.selectedItemId, 9, null)) {
                                if(!Hero.isFull()) {
                                    this.state.player.values[6] -= this.state.player.queryAttribute(this.selectedItemId, 9, null);
                                    this.state.player.acquireSlot(this.selectedItemId, 0);
                                    this.state.npcRunner.addItem(0, this.selectedItemId);
                                } else {
                                    this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 8));
                                }
                            } else {
                                this.state.messageBox.show(GameCanvas.getLabel(GameCanvas.labels[16], 13));
                            }

                            this.selectedItemId = 0;
                            break;
                        default:
                            // Return values with no case leave the popup open and skip the page
                            // update below.
                            break outer;
                    }
                    this.popupIndex = -1;
                    this.subState = 0;
                    break;
                default:
                    break;
            }

            // Same paging rule as the bag, with 7 columns. With 21 entries the cursor row never
            // passes 2, so this stays 0.
            this.pageStart = this.cursor / 7 >= 3 ? this.cursor / 7 - 3 + 1 : 0;
        }

        this.game.clearInput();
        ++MapScene.counters[3];
    }

    /** Draws the item-list screen. */
    final void paintList(Graphics graphics) {
        if(this.game.uiData != null) {
            this.game.drawSprite(graphics, this.game.uiData, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, -1);
            this.game.drawNumber(graphics, this.listBounds[IDX_HEADER << 1], this.listBounds[(IDX_HEADER << 1) + 1], this.state.player.getStat(6), 4, 20);
            String[] name = new String[]{""};
            // The name always uses the first colorIndex colour, since shop items have no
            // enhancement level.
            if(this.cursor >= 0 && itemIndex[this.cursor] != 0) {
                this.state.player.queryAttribute(itemIndex[this.cursor], 0, name);
            }

            if(!name[0].equals("")) {
                Main.font.drawText(graphics, this.listBounds[0], this.listBounds[1], name[0], 17, 0, this.game.colors[MapListener.colorIndex[0]], this.game.colors[MapListener.colorIndex[0]]);
            }

            // The list always has 21 entries, so this gives 3 rows. That is the minimum
            // drawScrollBar draws, and the thumb fills the bar from the top.
            int fullRows = itemIndex.length / 7;
            int partialRow = itemIndex.length % 7 == 0 ? 0 : 1;
            this.drawScrollBar(graphics, (this.listBounds[IDX_LIST_BAR_TOP << 1] + this.listBounds[IDX_LIST_BAR_BOTTOM << 1]) / 2, this.listBounds[(IDX_LIST_BAR_TOP << 1) + 1], fullRows + partialRow, 3, this.cursor / 7 + 1, this.listBounds[(IDX_LIST_BAR_BOTTOM << 1) + 1] - this.listBounds[(IDX_LIST_BAR_TOP << 1) + 1]);
            if(this.cursor < itemIndex.length && itemIndex[this.cursor] > 0) {
                this.game.drawNumber(graphics, this.listBounds[IDX_LIST_COST << 1], this.listBounds[(IDX_LIST_COST << 1) + 1], this.state.player.queryAttribute(itemIndex[this.cursor], 9, null), 4, 20);
            }

            // Cells are one pixel larger than part 22 of frame 16 in each direction.
            int cellWidth = this.state.canvas.getFrameWidth(this.game.uiData, 16, 22) + 1;
            int cellHeight = this.state.canvas.getFrameHeight(this.game.uiData, 16, 22) + 1;

            for(int row = 0; row < 3; ++row) {
                for(int column = 0; column < 7; ++column) {
                    int slot = column + 7 * (row + this.pageStart);
                    // The ring is drawn before the icon, so the icon sits on top of it.
                    if(this.cursor == slot) {
                        drawSelectionRing(graphics, this.listBounds[IDX_LIST_GRID << 1] + column * cellWidth, this.listBounds[(IDX_LIST_GRID << 1) + 1] +
                        cellHeight * row, this.game.colors[MapListener.colorIndex[0]]);
                    }

                    if(slot < itemIndex.length && itemIndex[slot] > 0) {
                        this.game.drawSprite(graphics, this.game.uiData, this.listBounds[IDX_LIST_GRID << 1] + column * cellWidth, this.listBounds[(IDX_LIST_GRID << 1) + 1] + cellHeight * row, 16, this.state.player.queryAttribute(itemIndex[slot], 2, null) - 1);
                    }
                }
            }

            if(this.game.overlayFrames.size() > 0) {
                int length = ((short[]) this.game.overlayFrames.elementAt(1)).length;
                this.game.drawSprite(graphics, this.game.overlayFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, MapScene.counters[3] / 2 % length, -1);
            }

            // The description is drawn without a scroll cursor, so it stays at its first line.
            if(hoverText != null) {
                this.game.drawScrollText(graphics, this.listBounds[IDX_LIST_TOP << 1], this.listBounds[(IDX_LIST_TOP << 1) + 1], this.listBounds[IDX_LIST_BOTTOM << 1] - this.listBounds[IDX_LIST_TOP << 1], this.listBounds[(IDX_LIST_BOTTOM << 1) + 1] - this.listBounds[(IDX_LIST_TOP << 1) + 1], hoverText, null, false, 0, false);
            }

            if(this.popupIndex != -1) {
                drawPopupMenu(graphics, -1, -1, this.actionLines, 0);
            }
        }

    }

    /** Switches to the given mode and resets the selection state. */
    private void resetView(int mode) {
        // Every mode change focuses the equipped side and records stat 2 in savedHealth, which is
        // the value the equipment screen restores on leaving. Mode 0 has no cursor; other modes
        // start at 0, and the portrait view starts at the player's attrs[0].
        this.mode = mode;
        onEquippedSide = true;
        pendingAmount = 0;
        // Health (stat 2) at entry is kept so it can be restored when leaving the equipment view.
        savedHealth = this.state.player.getStat(2);
        if(this.mode == 0) {
            cursor = -1;
        } else {
            cursor = 0;
            if(this.mode == 4) {
                cursor = this.state.player.attrs[0];
                // scroll the portrait so the current slot is in view
                for(int index = 0; index < GameCanvas.categorySlots[this.state.stepCount >> 16].length; ++index) {
                    // Centres the view on the current marker: offset = portrait centre x - marker
                    // x, then clamps so no blank space shows. For example, bounds 0 to 300 with
                    // the marker at 60 give 150 - 60 = 90. If the view's left edge is 40, 0 + 90 >
                    // 40, so the offset becomes 40. When the portrait fits inside the view,
                    // scrollOffset keeps its previous value.
                    if(GameCanvas.categorySlots[this.state.stepCount >> 16][index] == this.state.counterOp(2, 0, false)) {
                        short[] bounds = new short[4];
                        this.game.getSpriteBounds((portraitBounds[IDX_VIEW_BOTTOM<<1] + portraitBounds[0]) / 2, (portraitBounds[(IDX_VIEW_BOTTOM<<1) + 1] + portraitBounds[1]) / 2, this.game.portraitData, this.state.stepCount >> 16, bounds, -1);
                        if(portraitBounds[IDX_VIEW_BOTTOM<<1] - portraitBounds[0] < bounds[2] - bounds[0]) {
                            if(slotPositions[this.state.stepCount >> 16][index << 1] < (bounds[2] + bounds[0]) / 2) {
                                scrollOffset = (bounds[2] + bounds[0]) / 2 - slotPositions[this.state.stepCount >> 16][index << 1];
                                if(bounds[0] + scrollOffset > portraitBounds[0]) {
                                    scrollOffset = portraitBounds[0] - bounds[0];
                                }
                                break;
                            }
                            scrollOffset = (bounds[2] + bounds[0]) / 2 - slotPositions[this.state.stepCount >> 16][index << 1];
                            if(bounds[2] + scrollOffset < portraitBounds[IDX_VIEW_BOTTOM<<1]) {
                                scrollOffset = portraitBounds[IDX_VIEW_BOTTOM<<1] - bounds[2];
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Restarts the tick counter so animations in the new screen begin at frame 0.
        MapScene.counters[3] = 0;
        // While a shop list exists, the first entry's description is shown again. The wrap width
        // is taken from pairs 5 and 4 of listBounds (indexes 10 and 8) minus 4.
        if(itemIndex != null) {
            this.game.showItem(itemIndex[0], 0, listBounds[10] - listBounds[8] - 4);
        }
    }
}
