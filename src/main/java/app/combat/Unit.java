/*
 * Keeps one map unit, either a frameless cell object or an animated combatant, and runs its
 * per-tick animation, combat choices, damage, death and scripted path walking. State is shared
 * through slot arrays: state holds the pixel position (0, 1), the animation (5) and the frame (9);
 * attrs holds the cell (0, 1), the spawn cell (2, 3), the script id (7), the direction (8) and the
 * action (9); values holds the stats from loadStats. init places the unit and loadStats or load
 * fills values, and update does nothing for an animated unit until values is set. Each tick,
 * update advances the frame, reloads the hit box and acts on attrs[9]. chooseAction picks the next
 * action and setAction maps it to an animation. attackTargets, computeDamage and takeDamage then
 * resolve hits, which can end in die and the unit's script event.
 */
package app.combat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import zjq.util.Clock;
import zjq.ui.MapListener;
import zjq.combat.EffectSprite;
import forge.game.GameCanvas;
import forge.game.Main;
import forge.game.MapEvent;
import forge.game.MapScene;

public class Unit implements MapListener {
  /**
   * Index into attrs of a stored health percentage. update restores values[2] to that share of
   * values[16] when it is above the current share, and die clears it.
   */
  public static int chargeSlot = 16;
  public MapScene game;
  /**
   * Cell info word of the sprite, copied in init; kind is bits 4 to 9 of it.
   */
  public int profile;
  /**
   * Byte slots beyond those named at the top: 4 is a countdown for idle and cooldown, 5 the level,
   * 10 set to 2 or 4 by chooseAction, 11 the init flags, 12 set to 10 or 20 with hit effects, 16
   * the charge slot, 17 the overlay frame and 18 the stats row. A target with attrs[13] above 0
   * makes canAttackFrom fail.
   */
  public byte[] attrs;
  /**
   * Short slots beyond those named at the top: 2 counts down to trigger 8 while no animation
   * shows, 3 counts ticks since setAction, 4 counts overlay ticks, 6 is the sprite index, 7
   * carries the last damage (or an attack value on spawned units) and 8 is 1 after a critical hit.
   * state[5] of -1 hides the unit, and 255 marks a drop slot.
   */
  public short[] state;
  /**
   * Animations of the sprite, one array of frame ids per animation, indexed by state[5] and
   * state[9]; null for units that never animate.
   */
  public short[][] frames;
  /**
   * Stats row of 17 entries from loadStats or load. While it is null, update does nothing for an
   * animated unit. Index 2 is current health and 16 its maximum.
   */
  public int[] values = null;
  /**
   * Its low four bits feed the overlay delay in update; die clears it and save stores it.
   */
  public int timer;
  /**
   * Multiplies the low four bits of timer to give the overlay delay; 1 by default.
   */
  public byte speedFactor;
  /**
   * While set on an animated unit, setAction, update and draw do nothing; drawOverlay skips
   * whenever it is set.
   */
  public boolean paused = false;
  public int pendingAction = -1;
  /**
   * Index into path of the cell walkPath is heading for; equals path.size() once the walk is over.
   */
  public int pathIndex = 0;
  /**
   * Collision box offsets from state[0..1], read by loadCollisionBox from the first frame of the
   * first animation and used as the target side in isInAttackRange; all zero when that frame has
   * no box.
   */
  private short boxX1;
  private short boxY1;
  /**
   * Drawing layer taken from bits 26 to 29 of the frame info.
   */
  public byte layer;
  /**
   * Steps taken toward the current path cell. walkPath moves on after four steps or on arrival,
   * then resets it.
   */
  public int stepCount = 0;
  /**
   * Direction at the end of the last path segment; walkPath calls setAction only when a new
   * segment turns away from it.
   */
  public int lastDirection = 0;
  /**
   * Cells to walk, each a byte[] {column, row}, consumed by walkPath from pathIndex on.
   */
  public Vector path = new Vector();
  public boolean hidden = false;
  public boolean disabled = false;
  boolean selected = false;
  int counter1 = 0;
  int counter2 = 0;
  public int facing = 0;
  public int width = 24;
  public int height = 24;
  /**
   * Kind from bits 4 to 9 of the sprite's cell info, set in init; -1 until a sprite is assigned.
   * Kinds 27 to 31 use attackFrames, and kinds 46 and above take no damage except 47 and 48.
   */
  public int kind = -1;
  /**
   * Optional looping animation drawn on top by drawOverlay; update advances its frame in
   * attrs[17].
   */
  public short[] overlay;
  /**
   * Hit effects, each short[] {frame count, ticks elapsed, effect id, value}. update ages them and
   * drops one when elapsed reaches its frame count; draw paints them.
   */
  private Vector effects = new Vector();
  /**
   * Timing list parsed by loadStats from the last table column. Even entries are kept as written
   * and odd entries are running sums of the odd entries so far; null when that cell is short.
   */
  private short[] delays;
  /**
   * Last result of collidesWith; a change sets bit 4 of dirtyFlags.
   */
  private boolean wasInRange;
  private short boxX2;
  private short boxY2;
  private byte pathStep = 0;
  /**
   * Only blocking units can be hit in isInAttackRange, and canAttackFrom also requires this unit
   * to be blocking.
   */
  boolean blocking = true;
  int counter3 = 0;
  /**
   * Action ids for kinds 27 to 31, one row per kind at index kind - 27. chooseAction uses column 0
   * or 1, and column 2 only for kind 28. setAction maps each of these ids to animation 4, 5 or 6.
   */
  private int[][] attackFrames =
  { {13, 14}, {19, 20, 21}, {17, 18}, {15, 18}, {15,
  16}};
  /**
   * Attack box of the current frame relative to state[0..1]. loadHitBox sets it and mirrors it
   * when facing is 1, and all four edges are zero when the frame has no usable box.
   */
  public short hitLeft;
  public short hitRight;
  public short hitTop;
  public short hitBottom;

  /**
   * Builds a unit with no sprite. state[5] is -1, so nothing is drawn until init and setAction
   * give it an animation.
   */
  public Unit(MapScene map, int stateSize, int attrSize) {
    byte[] directions =
    { 3, 0, 2, 1};
    this.game = map;
    // A non-positive size falls back to 10, which still covers state[9], the highest state index
    // used here.
    this.state = new short[stateSize > 0 ? stateSize : 10];
    // A non-positive size falls back to 20, which still covers attrs[18], the highest attrs index
    // used here.
    this.attrs = new byte[attrSize > 0 ? attrSize : 20];
    this.state[5] = (short)( -1);
    this.layer = 1;
    this.speedFactor = 1;
  }

  /**
   * True when nothing is shown (state[5] below 0) or the unit is in the dying action 3.
   */
  public boolean isFinished(boolean strict) {
    return this.state[5] < 0 ? true :(this.attrs[9] == 3 ? true :false);
  }

  /**
   * Tests a one-tile box centred on the unit's located point against rect. Animated units that are
   * hidden or dying never intersect. With 24 by 24 tiles the box runs from the centre minus 12 to
   * the centre plus 12.
   */
  public boolean intersects(short[] rect) {
    int halfWidth = MapScene.tileSize[0] / 2;
    int halfHeight = MapScene.tileSize[1] / 2;
    if (this.frames != null && this.isFinished(false))
      return false;
    short[] center = this.game.locate(this.state[0], this.state[1], null, false);
    return GameCanvas
        .intersects(rect, new short[]{
        (short)(center[0] - halfWidth),
        (short)(center[1] - halfHeight),
        (short)(center[0] + halfWidth),
        (short)(center[1] + halfHeight)});
  }

  /**
   * Sets the direction attrs[8] and the action attrs[9], then picks the animation state[5] and
   * loads the hit box for frame 0. A direction above 3 is replaced by a random one, and a negative
   * one keeps the current direction. Ignored by animated units while paused.
   */
  public void setAction(int dir, int act) {
    if (this.frames == null || !this.paused) {
      if (dir > 3)
        dir = MapScene.randomInt(4);
      if (dir < 0)
        dir = this.attrs[8];
      this.state[3] = 0;
      // Kind 46 always faces direction 3.
      if (this.kind == 46)
        dir = 3;
      this.setFacing(dir);
      this.attrs[8] = (byte) dir;
      this.attrs[9] = (byte) act;
      // Frameless units only record the action and stay hidden.
      if (this.frames == null)
        this.state[5] = (short)( -1);
      else {
        // Every new action starts at frame 0.
        this.state[9] = 0;
        // Kind 48 always plays animation 0 facing direction 0, and its hit box is not reloaded
        // here.
        if (this.kind == 48) {
          this.attrs[8] = 0;
          this.state[5] = 0;
        } else {
          // Animation chosen per action: 8 gives 0, 3 gives 3, 13/15/17 and 20 give 5, 14/16/18
          // and 21 give 6, 19 gives 4, and any other action plays the animation of the same
          // number. Action 16 thus plays animation 6.
          if (this.kind == 46) {
            this.state[5] = 0;
            this.loadHitBox(this.state[5], this.state[9]);
          } else if (this.attrs[9] == 8) {
            this.state[5] = 0;
          } else if (this.attrs[9] == 3) {
            this.state[5] = 3;
          } else if (this.attrs[9] != 13 && this.attrs[9] != 15 &&
              this.attrs[9] != 17) {
            if (this.attrs[9] == 14 || this.attrs[9] == 16 ||
                this.attrs[9] == 18) {
              this.state[5] = 6;
            } else if (this.attrs[9] == 19) {
              this.state[5] = 4;
            } else if (this.attrs[9] == 20) {
              this.state[5] = 5;
            } else if (this.attrs[9] == 21) {
              this.state[5] = 6;
            } else {
              this.state[5] = (short) this.attrs[9];
            }
          } else {
            this.state[5] = 5;
          }
          this.loadHitBox(this.state[5], this.state[9]);
        }
        // Hurt (2) and dying (3) add a damage effect. The critical flag state[8] picks effect 28
        // with the second effect animation instead of 27, and state[7] carries the damage shown.
        // attrs[12] becomes 10, or 20 after a critical hit.
        if (this.attrs[9] == 2 || this.attrs[9] == 3) {
          this.effects.addElement(new short[]{
              (short) GameCanvas.frameCount(this.state[8] == 0 ?
                             this.game.canvas.effectAnims[0] :
                             this.game.canvas.effectAnims[1]),
              0, (short)(this.state[8] == 0 ? 27 : 28),
              this.state[7]});
          this.attrs[12] = (byte)(10 *
                                  (this.state[8] == 0 ? 1 : 2));
        }
      }
    }
  }

  /**
   * takeDamage compares this level with player stat 7 to scale experience.
   */
  public void setLevel(int level) {
    this.attrs[5] = (byte) level;
  }

  /**
   * Puts the unit on cell (col, row) as both current and spawn cell, converts that into
   * state[0..1] with cellToScreen and clears the animation. A spriteIndex of -1 leaves frames,
   * profile and kind as they were. Otherwise kind is bits 4 to 9 of the cell info, so a profile of
   * 0x2D5 gives kind 45.
   */
  public final void init(int col, int row, int spriteIndex, int eventId, int flags) {
    this.pathStep = 0;
    this.attrs[0] = this.attrs[2] = (byte) col;
    this.attrs[1] = this.attrs[3] = (byte) row;
    this.wasInRange = false;
    this.overlay = null;
    this.game.cellToScreen(this.attrs[2], this.attrs[3], this.state);
    this.attrs[7] = (byte) eventId;
    this.state[5] = (short)( -1);
    this.attrs[11] = (byte) flags;
    this.state[6] = (short) spriteIndex;
    if (spriteIndex != -1) {
      this.profile = this.game.canvas.cellInfo[spriteIndex];
      this.frames = this.game.canvas.animFrames[spriteIndex];
      this.kind = (this.profile >> 4 & 63);
      this.attrs[10] = 2;
      this.loadCollisionBox();
    }
    // Clears the countdown update uses to fire trigger 8 while no animation shows.
    this.state[2] = 0;
  }

  /**
   * Moves both the current and the spawn cell to (col, row) and recomputes the pixel position;
   * reviveAtSpawn, spawnClone and action 21 rely on it.
   */
  public final void snapToCell(int col, int row, boolean immediate) {
    this.pathStep = 0;
    this.attrs[0] = this.attrs[2] = (byte) col;
    this.attrs[1] = this.attrs[3] = (byte) row;
    this.game.cellToScreen(this.attrs[2], this.attrs[3], this.state);
  }

  /**
   * Fills values from a row of Main.display.monsterTable; a negative row changes nothing. Each
   * numeric column c from 1 to columns - 2 goes to values[c - 1], where columns is the length of
   * table row 1. The last column gives the level. With 17 slots in values, the table can have at
   * most 19 columns.
   */
  public final void loadStats(int row) {
    if (row < 0)
      return;
    this.attrs[18] = (byte) row;
    int columns = ( (int[]) Main.display.monsterTable.elementAt(1)).length;
    this.values = new int[17];
    for (int column = 1; column < columns - 1; ++column) {
      if (!GameCanvas.isStringColumn(Main.display.monsterTable, column)) {
        this.values[column - 1] =
            GameCanvas.tableValue(Main.display.monsterTable, row, column, 0,
                                null, false);
      }
    }
    this.setLevel(GameCanvas.tableValue(Main.display.monsterTable, row, columns - 1,
                                      0, null, false));
    // Column 1 read as text. When it is longer than two characters, its first three characters go
    // to values[13..15] and must be digits, or parseInt throws NumberFormatException. Text "385"
    // gives 3, 8 and 5, and values[14] then becomes 80 after scaling.
    String[] digits =
        {
        ""};
    GameCanvas.tableValue(Main.display.monsterTable, row, 1, 0, digits, false);
    if (digits[0].length() > 2) {
      for (int n = 0; n < 3; ++n)
        this.values[n + 13] = Integer.parseInt(digits[0].
            substring(n, n + 1));
    }
    // One-time scaling: values[14] is multiplied by 10, values[12] and values[8] are doubled, and
    // values[16] keeps the starting health as the maximum used for percentages.
    this.values[14] *= 10;
    this.values[16] = this.values[2];
    this.values[12] <<= 1;
    this.values[8] <<= 1;
    String[] delayText =
        {
        ""};
    GameCanvas.tableValue(Main.display.monsterTable, row, columns - 1, 0, delayText, false);
    if (delayText[0].length() > 2) {
      String[] parts = GameCanvas.splitLines(delayText[0]);
      this.delays = new short[parts.length];
      short total = 0;
      for (int n = 0; n < this.delays.length; ++n) {
        if (n % 2 == 1) {
          this.delays[n] = (short)(total + Integer.parseInt(parts[n]));
          total = this.delays[n];
        } else {
          this.delays[n] = (short) Integer.parseInt(parts[n]);
        }
      }
    } else
      this.delays = null;
  }

  /**
   * Drawing sort key. Modes below 2 use the pixel y. Other modes use row * 100 + 100 - column, so
   * cell (3, 2) gives 297 and, within a row, higher columns sort earlier.
   */
  public final int sortKey(int mode) {
    return mode < 2 ? (int) this.state[1] :
        (int) this.attrs[1] * 100 + 100 - this.attrs[0];
  }

  /**
   * Reports whether the unit overlaps rect and records each change in wasInRange. An animated unit
   * showing no animation is never in range.
   */
  public final boolean collidesWith(short[] rect) {
    boolean inRange;
    if (inRange = this.state[5] >= 0 || this.frames == null) {
      // Frameless units test their cell against the visible cell range in viewState[2..5], widened
      // by one cell on every side.
      if (this.frames == null) {
        inRange = this.attrs[0] >= this.game.viewState[2] -1 &&
            this.attrs[0] < this.game.viewState[4] + 1 &&
            this.attrs[1] >= this.game.viewState[3] -1 &&
            this.attrs[1] < this.game.viewState[5] + 1;
      } else if (this.state[5] == 255) {
        // Drop slots (state[5] of 255) take their bounds from sprite 16 of the UI data rather than
        // from frames.
        short[] bounds =
            {
            0, 0, 0, 0};
        int screenX = (int) this.state[0] +
            (int) this.game.viewState[6];
        int screenY = (int) this.state[1] +
            (int) this.game.viewState[7];
        this.game.canvas.getSpriteBounds(screenX, screenY, this.game.canvas.uiData,
                           16, bounds, 0);
        inRange = GameCanvas.intersects(rect, bounds);
      } else {
        short[] bounds =
            {
            0, 0, 0, 0};
        int screenX = (int) this.state[0] +
            (int) this.game.viewState[6];
        int screenY = (int) this.state[1] +
            (int) this.game.viewState[7];
        // The frame index is clamped to the last frame of the current animation.
        short[] animation = this.frames[ (int) this.state[5]];
        int frame = Math.min( (int) this.state[9],
                             animation.length - 1);
        this.game.canvas.frameBounds(screenX, screenY, animation[frame],
                           bounds, -1);
        inRange = GameCanvas.intersects(rect, bounds);
      }
    }
    // Only a change of result marks bit 4 dirty.
    if (this.wasInRange != inRange) {
      this.game.dirtyFlags |= 4;
      this.wasInRange = inRange;
    }
    return inRange;
  }

  /**
   * Draws the current frame at the pixel position plus the view offset minus the screen shake,
   * mirrored when facing is non-zero. It then paints hit effects and, for kind 62, a paged story
   * text.
   */
  public void draw(Graphics graphics, short[] clip) {
    if (this.state[5] < 0)
      return;
    if (this.frames != null && this.paused)
      return;
    int drawX;
    int drawY;
    // Kind 63 is drawn in screen space at attrs[0] and 30 + attrs[1], and only while counterOp(0,
    // 0, false) returns 6.
    if (this.kind == 63) {
      if (this.game.counterOp(0, 0, false) != 6)
        return;
      drawX = 0 + this.attrs[0];
      drawY = 30 + this.attrs[1];
    } else {
      drawX = (int) this.state[0] +
          (int) this.game.viewState[6] -
          this.game.shakeX;
      drawY = (int) this.state[1] +
          (int) this.game.viewState[7] -
          this.game.shakeY;
    }
    this.game.canvas.drawSprite(graphics, this.frames[ (int) this.state[5]], drawX,
                       drawY,
                       Math.min( (int) this.state[9],
                                this.frames[ (int) this.state[5]].length -
                                1), -1, clip, false, this.facing != 0,
                       this.kind == 0);
    // Effects are placed using the top of the first frame's bounds. When both x offsets of the
    // collision box are set, they replace the horizontal bounds.
    short[] bounds =
        {
        0, 0, 0, 0};
    this.game.canvas.frameBounds(0, 0, this.frames[0][0], bounds, -1);
    if (this.boxX1 != 0 && this.boxX2 != 0) {
      bounds[0] = this.boxX1;
      bounds[2] = this.boxX2;
    }
    graphics.setColor(255, 0, 0);
    // Effects are painted newest first, and only while counterOp(0, 0, false) is 6.
    if (this.game.counterOp(0, 0, false) == 6 &&
        this.effects.size() > 0) {
      for (int n = this.effects.size() - 1; n >= 0; --n) {
        short[] effect = (short[]) this.effects.elementAt(n);
        this.game.canvas.drawEffect(graphics, drawX, drawY + (int) bounds[1],
                           effect);
      }
    }
    if (this.kind == 62) {
      int framesPerLine = this.frames[ (int) this.state[5]].length /
          GameCanvas.storyLines.length;
      int page = this.game.canvas.frameCounter / (framesPerLine * 3);
      // Clips drawing to the bottom four text lines of the screen.
      graphics.setClip(0, GameCanvas.screenHeight - (Main.display.lineHeight << 2),
                   GameCanvas.screenWidth, GameCanvas.screenHeight - Main.display.lineHeight);
      for (int line = page * 3;
           line < 3 + page * 3 &&
           line < GameCanvas.storyLines.length; ++line) {
        // Each line is centred by shifting half of the screen width minus the text width.
        Main.font.drawString(graphics, GameCanvas.storyLines[line],
                      GameCanvas.screenWidth -
                      Main.font.stringWidth(GameCanvas.storyLines[line],
                                    true) >> 1,
                      GameCanvas.screenHeight -
                      (Main.display.lineHeight << 2) +
                      (line - page * 3) *
                      Main.display.lineHeight, 0, -1);
      }
      Main.font.drawString(graphics, "\u8df3\u8fc7", GameCanvas.screenWidth,
                    GameCanvas.screenHeight - 2, 40, -1);
      // On key 20 the newest pending event drops its targets, returns to phase 0 and moves to its
      // next step. pendingEvents must not be empty here, or elementAt(-1) throws.
      if (this.game.canvas.isKeyPressed(20)) {
        MapEvent event = (MapEvent) this.game.pendingEvents
            .elementAt(this.game.pendingEvents.size() - 1);
        event.targets.removeAllElements();
        event.phase = 0;
        ++event.step;
      }
    }
  }

  /**
   * Draws the overlay at frame attrs[17], clamped to its length, at the view-offset position
   * without the shake offset that draw subtracts.
   */
  public void drawOverlay(Graphics graphics, short[] clip) {
    if (this.paused)
      return;
    if (this.overlay != null) {
      this.game.canvas.drawSprite(graphics, this.overlay,
                         (int) this.state[0] + (int) this.game.viewState[6],
                         (int) this.state[1] + (int) this.game.viewState[7],
                         Math.min( (int) this.attrs[17],
                                  this.overlay.length - 1), -1, clip, false, false, false);
    }
  }

  /**
   * Ends the unit by clearing timer, overlay and effects. If it was visible and its script id is
   * non-zero and within entityScripts, it is hidden and its script runs with trigger 2. A script
   * that did not reach its last step is queued in pendingEvents.
   */
  public void die() {
    this.timer = 0;
    this.overlay = null;
    this.effects.removeAllElements();
    // Setting action 3 before the event runs lets code it starts see the unit as dying through
    // isFinished.
    this.attrs[9] = 3;
    if (this.state[5] >= 0 && this.attrs[7] != 0 &&
        this.attrs[7] < this.game.entityScripts.length) {
      this.state[5] = (short)( -1);
      MapEvent event = new MapEvent(this.attrs[7], 2,
                                   this.game.entityState(-1,
          this.attrs[7], 0, false), this);
      // If running the event changed stateVersion, the cleanup below is not applied.
      int version = this.game.stateVersion;
      this.game.runEvent(event);
      if (version != this.game.stateVersion)
        return;
      if (this.game.entityScripts[this.attrs[7]] !=
          null &&
          event.step !=
          this.game.entityScripts[this.attrs[7]].length) {
        this.game.pendingEvents.addElement(event);
        this.game.counterOp(0, 14, true);
      }
    }
    // Final cleanup: the charge slot is cleared so update cannot restore health, all dirty bits
    // are set, and the unit ends hidden in action 3.
    this.attrs[chargeSlot] = 0;
    this.game.dirtyFlags = 7;
    this.attrs[9] = 3;
    this.attrs[12] = 0;
    this.state[5] = (short)( -1);
  }

  /**
   * Reads fields in the order save writes them. attrs is read raw with no length, so this unit's
   * attrs must already have the saved size. frames, kind and effects are not part of the record.
   */
  public void load(DataInputStream stream) throws IOException {
    this.state = (short[]) GameCanvas.readArray(stream, 0, 2);
    stream.read(this.attrs);
    this.values = (int[]) GameCanvas.readArray(stream, 0, 1);
    this.overlay = (short[]) GameCanvas.readArray(stream, 0, 2);
    this.timer = stream.readInt();
    this.delays = (short[]) GameCanvas.readArray(stream, 0, 2);
    this.paused = stream.readBoolean();
  }

  /**
   * The trailing code of each array call (2 for short arrays, 1 for the int array) must match the
   * one load uses.
   */
  public void save(DataOutputStream stream) throws IOException {
    GameCanvas.writeArray(stream, this.state, 2);
    stream.write(this.attrs);
    GameCanvas.writeArray(stream, this.values, 1);
    GameCanvas.writeArray(stream, this.overlay, 2);
    stream.writeInt(this.timer);
    GameCanvas.writeArray(stream, this.delays, 2);
    stream.writeBoolean(this.paused);
  }

  /**
   * Fills order with 0..n-1 and moves toward the front the horizontal direction to (targetX,
   * targetY) when the horizontal gap is at least the vertical one: 1 when the target is to the
   * right, 3 when to the left. The rest is shuffled by random swaps from both ends. For a target
   * to the right, order starts {1, 0, 2, 3} and may become {1, 3, 2, 0}.
   */
  public final void shuffleDirections(byte[] order, int targetX, int targetY) {
    for (byte n = 0; n < order.length; ++n)
      order[n] = n;
    int preferred = 0;
    if (targetX - (int) this.state[0] > 0 &&
        targetX - (int) this.state[0] >= Math.abs(targetY - (int) this.state[1])) {
      byte swap = order[0];
      order[0] = order[1];
      order[1] = swap;
      ++preferred;
    }
    // Only one of the two tests can hold, so at most one direction is preferred and the first
    // shuffle loop never swaps.
    if (targetX - (int) this.state[0] < 0 &&
        targetX - (int) this.state[0] <= -Math.abs(targetY -
                                                (int) this.
                                                state[1])) {
      byte swap = order[preferred];
      order[preferred] = order[3];
      order[3] = swap;
      ++preferred;
    }
    for (int n = 0; n < preferred / 2; ++n) {
      if (MapScene.randomInt(2) > 0) {
        byte swap = order[n];
        order[n] = order[preferred - 1 - n];
        order[preferred - 1 - n] = swap;
      }
    }
    for (int n = 0; n < (order.length - preferred) / 2; ++n) {
      if (MapScene.randomInt(2) > 0) {
        byte swap = order[n + preferred];
        order[n + preferred] = order[order.length - 1 - n];
        order[order.length - 1 - n] = swap;
      }
    }
  }

  /**
   * True for kinds 27 to 31, the kinds with rows in attackFrames and their own branches in
   * chooseAction.
   */
  public final boolean isRangedKind() {
    boolean ranged = false;
    switch (this.kind) {
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        ranged = true;
    }
    return ranged;
  }

  /**
   * Applies an incoming hit and returns the damage dealt; it returns 0 on a miss or for immune
   * kinds. values[4] sets the hit chance: with 10, rolls above 90 miss. A hit is scaled by a
   * random 90 to 110 percent, raised to at least 1 and capped at current health, and kind 48 never
   * loses health.
   */
  public int takeDamage(int damage, int source) {
    int dodgeRoll = MapScene.randomInt(100);
    if (this.kind >= 46 && this.kind != 48 && this.kind != 47)
      return 0;
    // Except for kind 47, a hit makes this unit the player's target and sets the player's
    // displayFrames to 20.
    if (this.kind != 47) {
      this.game.player.displayFrames = 20;
      this.game.player.target = this;
    }
    // A miss adds effect 29 and sets attrs[12] to 10.
    if (100 - this.values[4] < dodgeRoll) {
      this.effects.addElement(new short[]{
                              (short) GameCanvas.frameCount(this.game.canvas.effectAnims[2]), 0, 29,
                              this.state[7]});
      this.attrs[12] = 10;
      return 0;
    } else {
      damage =
          damage * MapScene.randomPercent(90, 110) / 100;
      if (damage <= 0)
        damage = 1;
      if (damage > this.values[2])
        damage = this.values[2];
      if (this.kind != 48)
        this.values[2] -= damage;
      this.state[7] = (short) damage;
      // At zero health the unit enters action 3. Experience is values[11] scaled by 10 percent per
      // level of difference. values[11] of 50, player stat 7 of 5 and attrs[5] of 3 give 50 * 80 /
      // 100 = 40, and it is never below 1.
      if (this.values[2] <= 0) {
        this.setAction(this.attrs[8], 3);
        if (this.kind != 47) {
          int experience = this.values[11] * (100 -
              (this.game.player.getStat(7) -
               this.attrs[5]) * 10) /
              100;
          if (experience <= 0)
            experience = 1;
          // values[12] goes to player value 6 and experience to value 20. A message built from
          // label 19 reports values[12] when it is positive.
          this.game.player.addValue(this.values[12], 6);
          this.game.player.addValue(experience, 20);
          if (this.values[12] > 0)
            this.game.messageBox.show(new StringBuffer().append(GameCanvas.getLabel(GameCanvas.labels[19], 0)).append(this.values[12]).toString());
        }
        // In lastMode 1 each kill raises statCounters[2].
        if (this.game.lastMode == 1)
          ++this.game.statCounters[2];
        // Loot is rolled only if setAction really switched to action 3, which it does not while
        // the unit is paused.
        if (this.attrs[9] == 3) {
          // A drop needs a non-zero kind, a roll under values[8] plus player stat 5, and at least
          // one item in category values[9]. For categories up to 10, randomInt(4) below 1 takes
          // the category's first item; otherwise a random one is taken.
          Vector drops;
          if (this.kind != 0 &&
              MapScene.randomInt(100) <
              this.values[8] + this.game.player.getStat(5) &&
              (drops = this.findItemsInCategory(this.
              values[9])).size() > 0) {
            int qualityRoll = MapScene.randomInt(100);
            int quality = 0;
            int itemId;
            if (this.values[9] <= 10) {
              if (MapScene.randomInt(4) < 1)
                itemId = ( (Integer) drops.
                         elementAt(0)).
                    intValue();
              else {
                itemId = ( (Integer) drops
                         .elementAt(MapScene.randomInt(drops.size()))).
                    intValue();
              }
            } else {
              itemId = ( (Integer) drops
                       .elementAt(MapScene.randomInt(drops.size()))).
                  intValue();
            }
            if (itemId > 0) {
              this.game.player.queryAttribute(itemId,
                  0, null);
              // Quality is checked from dropRates[3] down to dropRates[0], and a roll below none
              // of them keeps 0. values[10] - 1 is then added and the total capped at 3, so
              // quality 2 with values[10] of 3 gives 3.
              if (qualityRoll < MapScene.dropRates[3]) {
                quality = 3;
              } else if (qualityRoll <
                         MapScene.dropRates[2]) {
                quality = 2;
              } else if (qualityRoll <
                         MapScene.dropRates[1]) {
                quality = 1;
              } else if (qualityRoll <
                         MapScene.dropRates[0]) {
                quality = 0;
              }
              int finalQuality;
              if ( (finalQuality = quality +
                    (this.values[10] - 1)) > 3)
                finalQuality = 3;
              String[] name = new String[]{
                  ""};
              this.game.player.queryAttribute(itemId,
                  0, name);
              // The drop appears on the dying unit's cell.
              this.spawnClone(itemId, finalQuality,
                               this.attrs[0],
                               this.attrs[1]);
            }
          }
        }
        return damage;
      }
      // A unit that survives plays the hurt action 2.
      this.setAction(this.attrs[8], 2);
      return damage;
    }
  }

  /**
   * Moves to pixel (x, y) only if locate puts it within columns 0 to viewState[10] - 1 and rows 0
   * to viewState[11] - 1; otherwise nothing changes.
   */
  public final void setPosition(short x, short y) {
    short[] cell;
    if ( (cell = this.game.locate(x, y, null,
                              true))[0] < 0 || cell[1] < 0 ||
        cell[0] >= this.game.viewState[10] ||
        cell[1] >= this.game.viewState[11])
      return;
    this.state[0] = x;
    this.state[1] = y;
    this.attrs[0] = (byte) cell[0];
    this.attrs[1] = (byte) cell[1];
    // Kind 0 drags the camera along. The last argument is 0 while the scene is busy, otherwise 1
    // or 2 by facing.
    if (this.kind == 0)
      this.game.scrollCamera(this.state[0], this.state[1], false, false,
                       this.game.busy ? 0 :
                       (this.facing == 0 ? 1 : 2));
    this.game.dirtyFlags |= 6;
  }

  /**
   * Picks the next action for an animated unit. Kind 47 and a currentKind of 0 just idle, and kind
   * 46 always attacks. A unit leaving the hurt action idles with attrs[10] at 2. Kinds 27 to 31
   * pick attacks from attackFrames by health and distance, and the rest approach, wander, attack
   * or idle.
   */
  public final void chooseAction(int currentKind) {
    if (this.frames == null)
      return;
    if (currentKind != 0 && this.kind != 47) {
      if (this.kind == 46) {
        this.setAction(this.attrs[8], 4);
        return;
      }
      if (this.attrs[9] == 2) {
        this.setAction(this.attrs[8], 0);
        this.attrs[10] = 2;
        return;
      }
      switch (this.kind) {
        case 27:
        case 29:
        case 30:
        // Kinds 27, 29, 30 and 31 use this table only when less than one tile apart vertically
        // from the player; otherwise they fall through to the generic movement.
        case 31: {
          // Health as a percentage of the maximum: 45 of 60 gives 75. values[16] must be non-zero.
          int hpPercent = this.values[2] * 100 /
              this.values[16];
          int distanceX = Math.abs( (int) this.state[0] -
                                (int) this.game.player.state[0]);
          if (Math.abs( (int) this.state[1] -
                        (int) this.game.player.state[1]) <
              MapScene.tileSize[1]) {
            // At 80 percent or more, attack 4 within 60 pixels; otherwise move.
            if (hpPercent >= 80) {
              if (distanceX <= 60) {
                this.setAction(this.directionTo(this.game.player), 4);
                return;
              }
              break;
            }
            // From 50 to 79 percent, within 120 pixels a 30 percent roll gives column 0. Within 60
            // pixels, another 30 percent roll gives column 0 and otherwise attack 4. Anything else
            // moves.
            if (hpPercent >= 50) {
              if (distanceX <= 120) {
                if (MapScene.randomInt(100) < 30) {
                  this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind - 27][0]);
                  return;
                }
                if (distanceX <= 60) {
                  if (MapScene.randomInt(100) < 30) {
                    this.setAction(this.directionTo(this.game.player),
                                   this.attackFrames[this.kind - 27][0]);
                    return;
                  }
                  this.setAction(this.directionTo(this.game.player), 4);
                  return;
                }
              }
              break;
            }
            // From 20 to 49 percent the unit moves at 180 pixels or more. Closer in, a first roll
            // under 20 or a distance of 120 or more keeps the current action. Otherwise rolls
            // under 20 give column 1 and rolls under 50 give column 0. For the rest, the unit
            // moves when 60 or more pixels away, or else rolls again the same way and attacks with
            // 4 on 50 or more.
            if (hpPercent >= 20) {
              if (distanceX < 180) {
                if (MapScene.randomInt(100) >= 20 && distanceX < 120) {
                  int roll;
                  if ( (roll = MapScene.randomInt(100)) < 20) {
                    this.setAction(this.directionTo(this.game.player),
                                   this.attackFrames[this.kind - 27][1]);
                    return;
                  }
                  if (roll < 50) {
                    this.setAction(this.directionTo(this.game.player),
                                   this.attackFrames[this.kind - 27][0]);
                    return;
                  }
                  if (distanceX >= 60) {
                    break;
                  }
                  if ( (roll = MapScene.randomInt(100)) < 20) {
                    this.setAction(this.directionTo(this.game.player),
                                   this.attackFrames[this.kind - 27][1]);
                    return;
                  }
                  if (roll < 50) {
                    this.setAction(this.directionTo(this.game.player),
                                   this.attackFrames[this.kind - 27][0]);
                    return;
                  }
                  this.setAction(this.directionTo(this.game.player), 4);
                }
                return;
              }
              break;
            }
            // Under 20 percent, within 180 pixels a 30 percent roll gives column 1. Under 120
            // pixels, rolls under 50 give column 1 and 50 to 79 give column 0. Rolls of 80 or more
            // move when 60 or more pixels away, or else pick column 1 on a further 50 percent roll
            // and column 0 otherwise. From 120 to 179 pixels the action stays.
            if (distanceX < 180) {
              if (MapScene.randomInt(100) < 30) {
                this.setAction(this.directionTo(this.game.player),
                               this.attackFrames[this.kind - 27][1]);
                return;
              }
              if (distanceX < 120) {
                int roll;
                if ( (roll = MapScene.randomInt(100)) < 50) {
                  this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind - 27][1]);
                  return;
                }
                if (roll >= 80) {
                  if (distanceX >= 60) {
                    break;
                  }
                  if (MapScene.randomInt(100) < 50) {
                    this.setAction(this.directionTo(this.game.player),
                                   this.attackFrames[this.kind - 27][1]);
                    return;
                  }
                }
                this.setAction(this.directionTo(this.game.player),
                               this.attackFrames[this.kind - 27][0]);
              }
              return;
            }
          }
          break;
        }
        // Kind 28 ignores vertical distance and idles with attrs[10] at 4 beyond values[5] tiles
        // horizontally. Otherwise it picks actions 19, 20 or 21 by health. Under 20 percent it
        // always picks 21. Under 50, rolls under 40 give 19 and 80 or more give 21. Under 80,
        // rolls under 70 give 19 and 90 or more give 21. From 80, rolls under 90 give 19. Every
        // other roll gives 20, so 60 percent health with roll 75 plays action 20.
        case 28: {
          int distanceX = Math.abs( (int) this.state[0] -
                              (int) this.game.player.state[0]);
          Math.abs( (int) this.state[1] -
                   (int) this.game.player.state[1]);
          if (distanceX > this.values[5] * MapScene.tileSize[0]) {
            this.setAction(this.attrs[8], 0);
            this.attrs[10] = 4;
            return;
          }
          int hpPercent = this.values[2] * 100 /
              this.values[16];
          int roll = MapScene.randomInt(100);
          if (hpPercent < 20) {
            if (roll < 60) {
              this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind -
                                 27][2]);
              return;
            }
            this.setAction(this.directionTo(this.game.player),
                               this.attackFrames[this.kind -
                               27][2]);
            return;
          }
          if (hpPercent < 50) {
            if (roll < 40) {
              this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind -
                                 27][0]);
              return;
            }
            if (roll >= 80) {
              this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind -
                                 27][2]);
              return;
            }
          } else if (hpPercent < 80) {
            if (roll < 70) {
              this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind -
                                 27][0]);
              return;
            }
            if (roll >= 90) {
              this.setAction(this.directionTo(this.game.player),
                                 this.attackFrames[this.kind -
                                 27][2]);
              return;
            }
          } else if (roll < 90) {
            this.setAction(this.directionTo(this.game.player),
                               this.attackFrames[this.kind -
                               27][0]);
            return;
          }
          this.setAction(this.directionTo(this.game.player),
                             this.attackFrames[this.kind -
                             27][1]);
          return;
        }
        default:
          break;
      }
      // Generic movement: chase when the player is within values[5] cells on both axes (never for
      // kind 49), otherwise wander.
      byte[] order =
          {
          0, 1, 2, 3};
      boolean move = true;
      Unit player = this.game.player;
      if (this.kind != 49 &&
          Math.abs(this.attrs[0] - player.attrs[0]) <= this.values[5] &&
          Math.abs(this.attrs[1] - player.attrs[1]) <= this.values[5]) {
        // Not yet in attack reach: the vertical direction comes first (0 when the player's y is
        // greater, 2 when smaller), then 1 or 3 horizontally. A player lower and to the left gives
        // {0, 3, 2, 1}, which a random swap may turn into {3, 0, 2, 1}.
        if (!this.canAttackFrom(this.game.player,
                                this.directionTo(this.
            game.player))) {
          // put the directions that lead toward the player first
          short targetX = this.game.player.state[0];
          short targetY = this.game.player.state[1];
          for (byte n = 0; n < order.length; ++n)
            order[n] = n;
          int preferred = 0;
          if (targetY - this.state[1] > 0) {
            byte swap = order[0];
            order[0] = order[0];
            order[0] = swap;
            ++preferred;
          }
          if (targetY - this.state[1] < 0) {
            byte swap = order[preferred];
            order[preferred] = order[2];
            order[2] = swap;
            ++preferred;
          }
          if (targetX - this.state[0] > 0) {
            byte swap = order[preferred];
            order[preferred] = order[1];
            order[1] = swap;
            ++preferred;
          }
          if (targetX - this.state[0] < 0) {
            byte swap = order[preferred];
            order[preferred] = order[3];
            order[3] = swap;
            ++preferred;
          }
          for (int n = 0; n < preferred / 2; ++n) {
            if (MapScene.randomInt(2) > 0) {
              byte swap = order[n];
              order[n] = order[preferred - 1 - n];
              order[preferred - 1 - n] = swap;
            }
          }
        } else {
          // Already able to hit from here, so stay and let the attack check run.
          move = false;
        }
      } else {
        // Wandering picks a random first direction on a roll under 20 for kind 49 or under 50 for
        // others; otherwise it stays.
        int roll = MapScene.randomInt(100);
        if ( (this.kind == 49 && roll < 20) ||
            (this.kind != 49 && roll < 50)) {
          int picked = MapScene.randomInt(order.length);
          byte swap = order[picked];
          order[picked] = order[0];
          order[0] = swap;
        } else {
          move = false;
        }
      }
      // Walks (action 1) in the first direction where game.slide over the move range returns null,
      // the player or a unit showing nothing. If every direction fails, the current action is
      // kept.
      if (move) {
        int range = this.getMoveRange();
        Unit occupant;
        for (int n = 0; n < order.length; ++n) {
          if ( (occupant = this.game.slide(this, range,
              order[n])) == null ||
              occupant == this.game.player ||
              occupant.state[5] < 0) {
            this.setAction(order[n], 1);
            return;
          }
        }
        return;
      }
      // Standing still: kinds other than 48 and 49 attack with 4 when they can reach the player
      // from here; otherwise the unit idles with attrs[10] at 4.
      if (this.kind != 48 && this.kind != 49 &&
                 this.canAttackFrom(this.game.player,
                                    this.directionTo(this.
          game.player))) {
        this.setAction(this.directionTo(this.game.player), 4);
        return;
      }
      this.setAction(this.attrs[8], 0);
      this.attrs[10] = 4;
      return;
    }
    // Kind 47 and a currentKind of 0 always end up idle.
    this.setAction(this.attrs[8], 0);
  }

  /**
   * Turns the first free effect slot (state[5] of -1) into an item drop on cell (col, row). At
   * least one slot must be free, or the search ends at the array length and the lookup throws
   * ArrayIndexOutOfBoundsException.
   */
  private void spawnClone(int itemId, int quality, int col, int row) {
    int slot;
    for (slot = 0; slot < this.game.effectSlots.length;
         ++slot) {
      if (this.game.effectSlots[slot].state[5] ==
          (short)( -1)) {
        break;
      }
    }
    MapSlot drop = this.game.effectSlots[slot];
    drop.active = true;
    drop.quality = quality;
    // State 255 makes collidesWith take this slot's bounds from the UI sprite.
    drop.state[5] = (short) 255;
    drop.frames = new short[1][1];
    drop.attrs[13] = 25;
    drop.attrs[5] = (byte) itemId;
    // Item 0 gets attrs[9] of -1; other items take their attribute 2. takeDamage only passes ids
    // above 0.
    if (itemId == 0) {
      drop.attrs[9] = (byte)( -1);
    } else {
      drop.attrs[9] = (byte) drop.game.player.queryAttribute(itemId, 2, null);
      drop.game.player.queryAttribute(itemId, 1, null);
    }
    this.game.effectSlots[slot].snapToCell(col, row, true);
  }

  /**
   * Lists item ids whose attribute 10 equals category. The item count is (itemTable.size() - 2) /
   * 2, so a table of 42 entries holds items 0 to 19.
   */
  private Vector findItemsInCategory(int category) {
    Vector result = new Vector();
    int count = (this.game.canvas.itemTable.size() - 2) / 2;
    for (int n = 0; n < count; ++n) {
      if (this.game.player.queryAttribute(n, 10, null) ==
          category) {
        result.addElement(new Integer(n));
      }
    }
    return result;
  }

  /**
   * Same scan as findItemsInCategory, matching attribute 1 instead.
   */
  public final Vector findItemsByType(int type) {
    Vector result = new Vector();
    int count = (this.game.canvas.itemTable.size() - 2) / 2;
    for (int n = 0; n < count; ++n) {
      if (this.game.player.queryAttribute(n, 1, null) ==
          type) {
        result.addElement(new Integer(n));
      }
    }
    return result;
  }

  /**
   * Twice values[7], or 12 before stats are loaded; values[7] of 4 gives 8.
   */
  public int getMoveRange() {
    return (this.values == null ? 6 : this.values[7]) << 1;
  }

  /**
   * True when the unit's script has trigger 4 in its current entity state. Animated units of kind
   * 0 or below, dying units and units without a positive script id give false.
   */
  public final boolean hasFlag(int trigger) {
    if (this.kind <= 0 && this.frames != null)
      return false;
    if (this.attrs[9] == 3)
      return false;
    if (this.attrs[7] > 0) {
      return MapScene.hasTrigger(this.game.entityScripts[this.attrs[7]],
                           4, this.game.entityState(-1, this.attrs[7], 0, false));
    }
    return false;
  }

  /**
   * Runs the unit's script with the given trigger and returns what runEvent reports. A negative
   * trigger, an animated unit of kind 0 or below, or no positive script id does nothing, and dying
   * units accept only trigger 8. An unfinished script is queued just as in die.
   */
  public final boolean applySkill(int trigger) {
    boolean handled = false;
    if (trigger >= 0) {
      if (this.kind <= 0 &&
          this.frames != null)
        return false;
      if (this.attrs[9] == 3 &&
          trigger != 8)
        return false;
      if (this.attrs[7] > 0) {
        MapEvent event;
        handled = this.game.runEvent(event = new MapEvent(this.
            attrs[7],
            trigger,
            this.game.entityState(-1,
            this.attrs[7], 0, false), this, false));
        if (this.game.entityScripts[this.attrs[7]] !=
            null &&
            event.step !=
            this.game.entityScripts[this.attrs[7]].length) {
          this.game.pendingEvents.addElement(event);
          this.game.counterOp(0, 14, true);
        }
      }
    }
    return handled;
  }

  /**
   * Advances one tick with animation on.
   */
  public boolean update(int elapsed) {
    return this.update(elapsed, true);
  }

  /**
   * Runs one tick: advances frame, overlay and effects, acts on attrs[9], then counts down script
   * timers. Returns true only when trigger 8 fires and its script reports handling. Frameless,
   * paused and stat-less units return false at once.
   */
  public final boolean update(int elapsed, boolean animate) {
    if (this.frames == null)
      return false;
    if (this.frames != null && this.paused)
      return false;
    int currentKind = this.kind;
    if (this.values == null && this.frames != null) {
      return false;
    }
    boolean stepped = false;
    boolean finished = false;
    if (this.state[5] >= 0 && this.frames != null) {
      // A stored charge above the current health share comes first. With maximum 200, health 50
      // (25 percent) and charge 60, health becomes 120 and trigger 13 is queued, and the tick ends
      // there.
      if (this.attrs[chargeSlot] > 0 &&
          this.attrs[chargeSlot] >
          this.values[2] * 100 / this.values[16]) {
        // restore health to the stored percentage of the maximum
        this.values[2] = this.attrs[chargeSlot] * this.values[16] /
            100;
        this.attrs[chargeSlot] = 0;
        MapEvent event = new MapEvent(this.attrs[7], 13,
                                     this.game.entityState(-1,
            this.attrs[7], 0, false), this, true);
        this.game.pendingEvents.addElement(event);
        this.game.counterOp(0, 14, true);
        return false;
      }
      this.state[3] = 0;
      int length = this.frames[ (int) this.state[5]].length;
      // finished is set on the tick the frame wraps back to 0, which is when actions hand over.
      if (this.state[9] + 1 < length) {
        this.state[9] = (short)(this.state[9] + 1);
      } else {
        this.state[9] = 0;
        finished = true;
      }
      this.loadHitBox(this.state[5], this.state[9]);
      this.game.dirtyFlags |= 5;
      stepped = true;
      // The overlay delay is (timer & 15) * speedFactor ticks, and under 2 it advances every tick.
      // timer 3 with speedFactor 2 gives 6. Since state[4] restarts at 0 here and rises by one at
      // the end of each tick, the overlay steps every sixth tick.
      int overlayDelay = (this.timer &
                    15) * (int) this.speedFactor;
      if (this.overlay != null &&
          (overlayDelay < 2 || (int) this.state[4] % overlayDelay == 0)) {
        this.state[4] = 0;
        length = this.overlay.length;
        if (this.attrs[17] + 1 < length) {
          this.attrs[17] = (byte)(this.attrs[17] + 1);
        } else {
          this.attrs[17] = 0;
        }
        this.game.dirtyFlags |= 5;
      }
      // Effects age by one tick and are removed after showing all frames. Iterating backwards
      // keeps indices valid while removing.
      for (int n = this.effects.size() - 1; n >= 0;
           --n) {
        short[] effect = (short[]) this.
                                   effects.elementAt(n);
        effect[1] = (short)(effect[1] + 1);
        if (effect[1] == effect[0]) {
          this.effects.removeElementAt(n);
        }
      }
    }
    switch (this.attrs[9]) {
      // Idle: wait out attrs[4] ticks, then choose.
      case 0:
        if (this.attrs[4] > 0) {
          --this.attrs[4];
        } else {
          this.chooseAction(currentKind);
        }
        break;
      // Walking into another unit within the move range turns into an attack, facing the first
      // direction shuffleDirections favours toward the player; kind 49 ignores this.
      case 1: {
        if (this.frames != null) {
          int range = this.getMoveRange();
          Unit blocker = this.game.findUnitAt(this, range, true);
          if (this.kind != 49 && blocker != null &&
              blocker != this) {
            byte[] order =
                {0, 0, 0, 0};
            this.shuffleDirections(order, this.game.player.state[0], this.game.player.state[1]);
            this.setAction(order[0], 4);
          }
        }
        // At the end of a walk cycle, attack when the player can be hit from here, otherwise
        // choose again. Kinds 48 and 49 always choose.
        if (finished && currentKind != 0) {
          if (this.frames == null ||
                     this.kind == 48 ||
                     this.kind == 49 ||
                     !this.canAttackFrom(this.game.player,
                                         this.directionTo(this.
              game.player))) {
            this.chooseAction(currentKind);
            break;
          }
          this.setAction(this.directionTo(this.game.player), 4);
        }
        break;
      }
      case 2:
        if (finished) {
          this.chooseAction(currentKind);
        }
        break;
      case 3:
        if (finished) {
          this.die();
        }
        break;
      // Attack: each frame that stepped checks for hits with values[0]. On the last frame the unit
      // cools down in action 8 for values[6] ticks, except kind 46, which keeps looping its
      // attack.
      case 4:
        if (stepped) {
          this.attackTargets(this ==
                             this.game.player, this.values[0],
                             -1);
        }
        if (finished &&
            this.kind != 46) {
          this.setAction(this.attrs[8], 8);
          this.attrs[4] = (byte) this.values[6];
        }
        break;
      // Special attacks also hit on every frame and choose again when done.
      case 5:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
        if (stepped) {
          this.attackTargets(this ==
                             this.game.player, this.values[0],
                             -1);
        }
        if (finished) {
          this.chooseAction(currentKind);
        }
        break;
      // Cooldown: count attrs[4] down, then idle.
      case 8:
        if (this.attrs[4] > 0) {
          --this.attrs[4];
        } else {
          this.setAction(this.attrs[8], 0);
        }
        break;
      // Action 21 ends in a 20-tick cooldown and spawns three EffectSprites of this kind with
      // lifetime 5 and action 7. Each is snapped to the player's cell shifted by randomInt(4) - 2
      // on both axes.
      case 21:
        if (finished) {
          this.setAction(this.attrs[8], 8);
          this.attrs[4] = 20;
          for (int n = 0; n < 3; ++n) {
            this.spawnUnit(this.kind, 5, 7,
                                    this.attrs[8],
                                    false).snapToCell(this.
                game.player.attrs[0] +
                MapScene.randomInt(4) - 2,
                this.game.player.attrs[1] +
                MapScene.randomInt(4) - 2,
                true);
          }
        }
        break;
      default:
        break;
    }
    // The tick counters advance whatever the action.
    ++this.state[3];
    ++this.state[4];
    // Hidden animated units count state[2] down and fire trigger 8 when it reaches 0. Visible
    // units with a script id instead count down their entry in entityValues for the current
    // counterOp(2, 0, false) table and fire trigger 8 at 0.
    if (this.state[5] < 0 && this.frames != null) {
      if (this.state[2] > 0) {
        --this.state[2];
        if (this.state[2] <= 0) {
          return this.applySkill(8);
        }
      }
    } else if (this.attrs[7] != 0 &&
               MapScene.entityValues[this.game.counterOp(2, 0,
        false)][this.attrs[7]] > 0) {
      --MapScene.entityValues[this.game.counterOp(2, 0, false)][
          this.attrs[7]];
      if (MapScene.entityValues[this.game.counterOp(2, 0, false)][
          this.attrs[7]] <= 0) {
        return this.applySkill(8);
      }
    }
    return false;
  }

  /**
   * Only left or right: 1 when the target is strictly to the right, else 3, so a target straight
   * above or below gives 3. A null target keeps attrs[8].
   */
  private int directionTo(Unit target) {
    if (target == null)
      return this.attrs[8];
    return target.state[0] > this.state[0] ? 1 : 3;
  }

  /**
   * Trial run of animation 4 in the given direction that tries each frame's hit box against
   * game.player. Animation, frame, direction and facing are restored afterwards. It fails without
   * trying when the target's attrs[13] is above 0 or the units are 48 or more pixels apart
   * vertically or 70 or more horizontally. frames must have an animation 4.
   */
  private boolean canAttackFrom(Unit target, int direction) {
    short savedAnimation = this.state[5];
    short savedFrame = this.state[9];
    byte savedDirection = this.attrs[8];
    this.attrs[8] = (byte) direction;
    this.state[5] = (short) 4;
    this.state[9] = (short) 0;
    boolean hit = false;
    if (target.attrs[13] > 0) {
      this.state[5] = savedAnimation;
      this.state[9] = savedFrame;
      this.attrs[8] = savedDirection;
      return false;
    }
    if (Math.abs( (int) this.state[1] - (int) target.state[1]) <
        48 &&
        Math.abs( (int) this.state[0] - (int) target.state[0]) < 70) {
      int savedFacing = this.facing;
      this.setFacing(this.attrs[8]);
      for (int frame = 0;
           frame < this.frames[ (int) this.state[5]].length;
           ++frame) {
        this.loadHitBox(this.state[5], frame);
        if (hit = this.isInAttackRange(this.game.player)) {
          break;
        }
      }
      this.facing = savedFacing;
      this.state[5] = savedAnimation;
      this.state[9] = savedFrame;
      this.attrs[8] = savedDirection;
      // The hit box is reloaded for the real frame, since the trial left the last tried frame's
      // box in place.
      this.loadHitBox(this.state[5], this.state[9]);
      // A unit that is not blocking never reports an attack.
      if (this.blocking && hit) {
        return true;
      }
      return false;
    }
    this.state[5] = savedAnimation;
    this.state[9] = savedFrame;
    this.attrs[8] = savedDirection;
    return false;
  }

  /**
   * Turns a raw attack into damage and sets target.state[8] to 1 on a critical hit and 0
   * otherwise; setAction reads that flag to pick the hurt effect. Criticals only roll when skillId
   * is -1, and they set shakeTime to 10.
   */
  private int computeDamage(boolean byPlayer, int attack, Unit target, int skillId) {
    if (byPlayer) {
      // From the player's side: half of attack minus the target's values[1], times column 1 of the
      // skill row when a skill is used. Attack 50 against 10 gives 20. A critical makes that 30,
      // or 20 * (100 + modifiers[4]) / 100 when that modifier is positive.
      attack = (attack - target.values[1]) / 2;
      if (skillId != -1) {
        attack *= GameCanvas.tableValue(this.game.canvas.skillTable,
                              skillId, 1, 0, null,
                              false);
      }
      int roll = MapScene.randomInt(100);
      if (skillId == -1 &&
          roll < this.game.player.getStat(3)) {
        target.state[8] = 1;
        if (this.game.player.modifiers[4] > 0) {
          attack = attack * (100 + this.game.player.modifiers[4]) / 100;
        } else {
          attack = attack * 3 / 2;
        }
        this.game.shakeTime = 10;
      } else {
        target.state[8] = 0;
      }
    } else {
      // From an enemy's side: attack minus player stat 1, with critical chance values[3] and a
      // fixed 1.5 multiplier. The result may be zero or negative, and takeDamage turns that into 1
      // after scaling.
      attack -= this.game.player.getStat(1);
      int roll = MapScene.randomInt(100);
      if ( -1 == skillId &&
          roll < this.values[3]) {
        attack = attack * 3 / 2;
        this.game.shakeTime = 10;
        target.state[8] = 1;
      } else {
        target.state[8] = 0;
      }
    }
    return attack;
  }

  /**
   * Resolves one attack frame and returns whether any target was in range, including targets that
   * dodged. Player-side attacks test every visible sprite except the player and this unit, and a
   * damage of -1 means the player's stat 0.
   */
  public final boolean attackTargets(boolean byPlayer, int damage, int skillId) {
    boolean hitAny = false;
    if (byPlayer) {
      for (int n = 0; n < this.game.visibleSprites.size(); ++n) {
        Unit target;
        if ( (target = (Unit) this.game.visibleSprites
              .elementAt(n)) !=
            this.game.player &&
            target != this &&
            this.isInAttackRange(target)) {
          int attack = damage;
          if (damage == -1) {
            attack = this.game.player.getStat(0);
          }
          attack = this.computeDamage(byPlayer, attack, target, skillId);
          int dealt;
          // The player's own skill attacks pass source 5 and its plain attacks pass 0; any other
          // unit attacking on the player's side passes 5.
          if (this == this.game.player) {
            dealt = target.takeDamage(attack, skillId != -1 ? 5 : 0);
          } else {
            dealt = target.takeDamage(attack, 5);
          }
          // Each hit that lands resets turnCount and raises rewardValue. In lastMode 1,
          // statCounters[0] keeps the highest rewardValue seen.
          if (dealt > 0) {
            this.game.turnCount = 0;
            this.game.rewardValue++;
            if (this.game.lastMode == 1 &&
                this.game.statCounters[0] <
                this.game.rewardValue) {
              this.game.statCounters[0] = (short) this.game.rewardValue;
            }
          }
          hitAny = true;
        }
      }
    } else if ( (this.game.autoMode || Clock.elapsed(11) > 5000L) &&
               this.isInAttackRange(this.game.player)) {
      int dealt = this.computeDamage(byPlayer, damage, this.game.player, skillId);
      this.game.player.takeDamage(dealt, 0);
      hitAny = true;
    }
    return hitAny;
  }

  /**
   * Compares this unit's current hit box with the target's collision box, both moved into screen
   * space by the view offset. Except for EffectSprite and kind 28, the two must also be under one tile
   * apart vertically. Kind 49 never hits.
   */
  private boolean isInAttackRange(Unit target) {
    int originX = (int) this.state[0] +
        (int) this.game.viewState[6];
    int originY = (int) this.state[1] +
        (int) this.game.viewState[7];
    // loadHitBox zeroes all four edges when the frame has no usable box, so zero width or height
    // means this frame cannot hit.
    if (this.hitRight - this.hitLeft == 0 ||
        this.hitBottom - this.hitTop == 0)
      return false;
    if (! (this instanceof EffectSprite) &&
        this.kind != 28 &&
        Math.abs( (int) this.state[1] - (int) target.state[1]) >=
        MapScene.tileSize[1])
      return false;
    if (this.kind == 49)
      return false;
    // The target must show a sprite (state[5] neither -1 nor 255), be below kind 49, not be in
    // action 3, be blocking and not be an EffectSprite.
    boolean hittable = target != this &&
        target.frames != null &&
        target.state[5] != -1 &&
        target.state[5] != 255 &&
        target.kind < 49 &&
        (target == this.game.player ? target.attrs[9] != 3 :
         target.attrs[9] != 3) &&
        target.blocking &&
        !(target instanceof EffectSprite);
    if (!hittable)
      return false;
    // Both boxes get the same view offset, so it does not change whether they overlap as long as
    // the sums stay within short range.
    if (GameCanvas.intersects(new short[]{
                           (short)(this.hitLeft + originX),
                           (short)(this.hitTop + originY),
                           (short)(this.hitRight + originX),
                           (short)(this.hitBottom +
                                   originY)},
                           new short[]{
                           (short)(target.boxX1 + target.state[0] +
                                   (int) this.game.viewState[6]),
                           (short)(target.boxY1 + target.state[1] +
                                   (int) this.game.viewState[7]),
                           (short)(target.boxX2 + target.state[0] +
                                   (int) this.game.viewState[6]),
                           (short)(target.boxY2 +
                                   target.state[1] +
                                   (int) this.game.viewState[7])})) {
      return true;
    }
    return false;
  }

  /**
   * Moves at most 6 pixels per call along one axis toward path[pathIndex], clamped at the goal,
   * and advances pathIndex on arrival. At the end of the path the unit idles and leaves
   * event.targets.
   */
  public final void walkPath(MapEvent event, boolean running) {
    byte[] order =
        {
        0, 0, 0, 0};
    // Nothing left to walk: idle and leave the event.
    if (this.pathIndex == this.path.size()) {
      this.setAction(this.attrs[8], 0);
      if (event != null) {
        event.targets.removeElement(this);
      }
      return;
    }
    byte[] cell = (byte[]) this.path.elementAt(this.pathIndex);
    // cellToScreen receives goal as its output array, as init passes state.
    short[] goal = new short[]{
        (short)(cell[0] * MapScene.tileSize[0]),
        (short)(cell[1] *
                MapScene.tileSize[1])};
    this.game.cellToScreen(cell[0], cell[1], goal);
    short goalX = goal[0];
    short goalY = goal[1];
    // project the step far ahead to pick the dominant axis
    int farX = (goalX - (int) this.state[0]) * 10
        + (int) this.state[0];
    int farY = (goalY - (int) this.state[1]) * 10
        + (int) this.state[1];
    short[] farCell;
    // Scaling the remaining gap by ten lets locate report a cell difference even when the unit is
    // only a few pixels from the goal. dx and dy are that far cell minus the current cell.
    int dx = (farCell = this.game.locate(farX, farY, null, true))[0]
        - this.attrs[0];
    int dy;
    // The axis with the larger cell difference goes first and its opposite last, with ties going
    // to the horizontal axis. Only order[0] is used to move, so each call moves along one axis. A
    // far point two rows down and one column left gives {0, 3, 1, 2}.
    if (Math.abs(dy = farCell[1] - this.attrs[1]) > Math.abs(dx)) {
      if (dy > 0) {
        order[0] = 0;
        order[3] = 2;
      } else {
        order[0] = 2;
        order[3] = 0;
      }
      if (dx > 0) {
        order[1] = 1;
        order[2] = 3;
      } else {
        order[1] = 3;
        order[2] = 1;
      }
    } else {
      if (dx > 0) {
        order[0] = 1;
        order[3] = 3;
      } else {
        order[0] = 3;
        order[3] = 1;
      }
      if (dy > 0) {
        order[1] = 0;
        order[2] = 2;
      } else {
        order[1] = 2;
        order[2] = 0;
      }
    }
    // Turns only on the first step of a segment and only when the direction differs from the
    // previous segment's. Walks with an event use action 1, others action 12.
    if (this.stepCount == 0 && this.lastDirection != order[0]) {
      if (event != null) {
        this.setAction(order[0], 1);
      } else {
        this.setAction(order[0], 12);
      }
    }
    ++this.stepCount;
    // Advances the walk animation directly, wrapping at its length, and counts the tick.
    ++this.state[9];
    this.state[9] = (short)( (int)this.state[9] % this.frames[ (int) this.state[5]].length);
    ++this.state[3];
    // Moves 6 pixels toward the goal on the chosen axis, clamped so the goal is not overshot. A
    // unit already level with the goal on that axis stays put.
    switch (order[0]) {
      case 0:
        if (this.state[1] < goal[1]) {
          this.state[1] += 6;
          if (this.state[1] > goal[1]) {
            this.state[1] = goal[1];
          }
        }
        break;
      case 1:
        if (this.state[0] < goal[0]) {
          this.state[0] += 6;
          if (this.state[0] > goal[0]) {
            this.state[0] = goal[0];
          }
        }
        break;
      case 2:
        if (this.state[1] > goal[1]) {
          this.state[1] -= 6;
          if (this.state[1] < goal[1]) {
            this.state[1] = goal[1];
          }
        }
        break;
      case 3:
        if (this.state[0] > goal[0]) {
          this.state[0] -= 6;
          if (this.state[0] < goal[0]) {
            this.state[0] = goal[0];
          }
        }
        break;
      default:
        break;
    }
    // After every step, recompute the cell, follow with the camera and mark the scene for redraw.
    short[] currentCell = this.game.locate(this.state[0], this.state[1], null, true);
    this.attrs[0] = (byte) currentCell[0];
    this.attrs[1] = (byte) currentCell[1];
    this.game.scrollCamera(this.state[0], this.state[1], false, true,
                     this.game.busy ? 0 :
                     (this.facing == 0 ? 1 : 2));
    this.game.updateCamera(true);
    this.game.dirtyFlags = 3;
    this.game.rebuildSprites();
    // A segment ends after four steps or on reaching the goal; with 24-pixel tiles, four 6-pixel
    // steps cover exactly one cell. The next call heads for the next path entry, and the last
    // entry idles the unit and leaves the event.
    if (this.stepCount >= 4 || this.state[0] == goal[0] && this.state[1] == goal[1]) {
      this.lastDirection = this.attrs[8];
      this.game.locate(this.attrs[0] * MapScene.tileSize[0],
                       this.attrs[1] * MapScene.tileSize[1], null, true);
      ++this.pathIndex;
      this.stepCount = 0;
      if (this.pathIndex == this.path.size()) {
        this.state[9] = 0;
        if (event != null) {
          event.targets.removeElement(this);
        }
        this.setAction(this.attrs[8], 0);
      }
    }
  }

  /**
   * Maps movement direction to mirroring: 3 clears facing and 1 sets it, while 0 or 2 keep the
   * current value so vertical moves do not flip the sprite. Kind 28 is never mirrored.
   */
  public final void setFacing(int facing) {
    if (this.kind == 28) {
      this.facing =    0;
    } else {
      if (facing == 3) {
        this.facing =  0;
      } else if (facing == 1) {
        this.facing =  1;
      }
    }
  }

  /**
   * Reads the collision box of the first frame of the first animation. All four offsets stay 0
   * when that frame has no info or no box.
   */
  public final void loadCollisionBox() {
    this.boxY2 = this.boxY1 = this.boxX2 = this.boxX1 = 0;
    int info;
    if ( (info = this.game.canvas.frameInfo(this.frames[0][0])) != -1) {
      this.layer = (byte)(info >> 26 & 15);
      short boxId;
      // The box id is the low 13 bits of the info, except that it stays -1 when the low 8 of those
      // bits are all ones.
      if ( (boxId = (byte)(info & 8191)) != -1) {
        boxId = (short)(info & 8191);
      }
      int box;
      if ( (box = this.game.canvas.boxData(boxId)) !=
          0) {
        // Each of the four bytes of box, top byte first, is stored with its top bit flipped: 0x70
        // becomes -16 and 0x90 becomes 16, giving offsets from -128 to 127.
        this.boxX1 = (byte)( (byte)(box >>>
                                    24) -
                                    128);
        this.boxY1 = (byte)( (byte)(box >>
                                    16) -
                                    128);
        this.boxX2 = (byte)( (byte)(box >>8) - 128);
        this.boxY2 = (byte)( (byte) box - 128);
      }
    }
  }

  /**
   * Loads the attack box of a frame, taking the box id from bits 13 to 21 of the frame info.
   * Returns false when the animation is -1, the frame is past its end, the frame has no info or
   * the box is degenerate. A frame with info but no box returns true with all edges zero.
   */
  public final boolean loadHitBox(int animation, int frame) {
    this.hitBottom = this.hitTop = this.hitRight = this.hitLeft = 0;
    if (animation == -1 || frame >= this.frames[animation].length)
      return false;
    this.layer = 1;
    int info;
    if ( (info = this.game.canvas.frameInfo(this.frames[animation][frame])) ==
        -1) {
      return false;
    } else {
      this.layer = (byte)(info >> 26 & 15);
      int box;
      if ( (box = this.game.canvas.boxData(
          (short)(info >> 13 & 511))) != 0) {
        this.hitLeft = (byte)( (byte)(box >>>
                                               24) -
                                          128);
        this.hitTop = (byte)( (byte)(box >> 16) -
                                         128);
        this.hitRight = (byte)( (byte)(box >> 8) -
                                       128);
        this.hitBottom = (byte)( (byte) box - 128);
        // An edge at the byte limit (-128 or 127) is pushed outward by the box's size. Left -128
        // with right -100 gives a width of 28 and a left edge of -156.
        if (this.hitLeft == -128) {
          this.hitLeft -= this.hitRight - this.hitLeft;
        }
        if (this.hitTop == -128) {
          this.hitTop -= this.hitBottom - this.hitTop;
        }
        if (this.hitRight == 127) {
          this.hitRight += this.hitRight - this.hitLeft;
        }
        if (this.hitBottom == 127) {
          this.hitBottom += this.hitBottom - this.hitTop;
        }
        // Facing 1 mirrors the box around the unit's x: left 4 and right 20 become left -20 and
        // right -4.
        if (this.facing == 1) {
          short left = this.hitLeft;
          this.hitLeft = (short)( -this.hitRight);
          this.hitRight = (short)( -left);
        }
        // A box with no width or height after these steps counts as none.
        if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom) {
          this.hitBottom = this.hitTop = this.hitRight = this.hitLeft = 0;
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Restores full health, returns to the spawn cell in attrs[2..3] and idles.
   */
  public final void reviveAtSpawn() {
    this.values[2] = this.values[16];
    this.snapToCell(this.attrs[2], this.attrs[3], true);
    this.setAction(this.attrs[8], 0);
  }

  /**
   * Creates an EffectSprite of the given kind on this unit's cell with event id 0 and flags 2,
   * then sets its direction and action. It is added to pendingSprites and, sorted, to
   * overlaySprites. Its state[7] carries the attack value: the player's stat 0 when fromPlayer,
   * otherwise this unit's values[0].
   */
  public final Unit spawnUnit(int kind, int lifetime, int action, int direction, boolean fromPlayer) {
    // The sprite index is the first layerTiles[1] entry whose cell info has this kind; if none
    // matches, kind itself is used as the index.
    int spriteIndex = kind;
    for (int n = 0; n < this.game.layerTiles[1].length; ++n) {
      if ( (this.game.canvas.cellInfo[
            this.game.layerTiles[1][n]] >>
            4 & 63) == kind) {
        spriteIndex = this.game.layerTiles[1][n];
        break;
      }
    }
    EffectSprite spawned = new EffectSprite(this.game, 0, 0, fromPlayer);
    spawned.stage = lifetime;
    spawned.width = 24;
    spawned.height = 24;
    spawned.init(this.attrs[0], this.attrs[1], spriteIndex, 0, 2);
    spawned.setAction(direction, action);
    this.game.pendingSprites.addElement(spawned);
    spawned.state[7] = (short)(fromPlayer ? this.game.player.
                             getStat(0) : this.values[0]);
    this.game.addSortedSprite(spawned, this.game.overlaySprites);
    return spawned;
  }

}
