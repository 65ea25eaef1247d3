package app.combat;

import forge.game.MapScene;

/**
 * A map character of profile kind 50 or more: it has no stats and only plays its animation.
 */
public class MapNpc extends Unit {

	public MapNpc(MapScene map, int stateSize, int attrSize) {
		super(map, stateSize, attrSize);
	}

	/**
	 * Unit's update skips a unit without stats, so this steps the current animation one frame
	 * per update, wrapping to its first frame. Always false: it never handles trigger 8.
	 */
	public boolean update(int tick) {
		if (this.frames == null || this.paused || this.state[5] < 0 || this.state[5] >= this.frames.length) {
			return false;
		}
		this.state[3]++;
		this.state[9] = (short) ((this.state[9] + 1) % this.frames[this.state[5]].length);
		this.game.dirtyFlags |= 5;
		return false;
	}
}
