package app.combat;

import javax.microedition.lcdui.Graphics;

import forge.game.MapScene;

/**
 * One of MapScene's 20 slots for an item dropped on the map (state[5] 255 while it holds one).
 */
public class MapSlot extends Unit {

	/**
	 * Set when an item is dropped here; cleared when the player could not take it.
	 */
	public boolean active;
	/**
	 * The dropped item's forge level, 0 to 3.
	 */
	public int quality;

	public MapSlot(MapScene map, int stateSize, int attrSize) {
		super(map, stateSize, attrSize);
	}

	/**
	 * Frees the slot: state[5] -1 is what spawnClone looks for.
	 */
	public void clear() {
		this.state[5] = -1;
		this.active = false;
		this.quality = 0;
		this.frames = null;
		this.attrs[5] = 0;
		this.attrs[9] = 0;
		this.attrs[13] = 0;
	}

	/**
	 * A dropped item stays until it is picked up or the map is left, so there is nothing to
	 * count. Always false, so MapScene goes on to the next slot.
	 */
	public boolean update(int tick) {
		return false;
	}

	/**
	 * A held item is never finished, whatever attrs[9] (its icon part, not an action) holds;
	 * Unit's rule would read icon 3 as action 3 and make it untouchable.
	 */
	public boolean isFinished(boolean strict) {
		return this.state[5] < 0;
	}

	/**
	 * Draws the item's icon, part attrs[9] - 1 of frame 16 of the UI sprites, at its place on the
	 * map; Unit.draw has no animation 255 to draw.
	 */
	public void draw(Graphics graphics, short[] clip) {
		if (this.state[5] != 255) {
			return;
		}
		this.game.canvas.drawSprite(graphics, this.game.canvas.uiData,
				this.state[0] + this.game.viewState[6] - this.game.shakeX,
				this.state[1] + this.game.viewState[7] - this.game.shakeY, 16, this.attrs[9] - 1);
	}
}
