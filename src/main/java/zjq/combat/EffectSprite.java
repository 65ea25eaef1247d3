package zjq.combat;

import app.combat.Unit;
import forge.game.MapScene;

/**
 * A skill or summon effect in MapScene.pendingSprites: it plays its animation once, striking on
 * every frame, and then ends.
 */
public class EffectSprite extends Unit {

	/**
	 * The skill index passed to attackTargets: 2 or 3 for skills, 5 for summons. MapScene shows
	 * the hero overlay while a sprite below 4 is not finished.
	 */
	public int stage;
	/**
	 * Whether the player cast it, so it strikes enemies rather than the player.
	 */
	private boolean fromPlayer;

	public EffectSprite(MapScene map, int stateSize, int attrSize, boolean fromPlayer) {
		super(map, stateSize, attrSize);
		this.fromPlayer = fromPlayer;
	}

	/**
	 * It has no stats, so Unit's update would skip it. Each update steps one frame, reloads the
	 * hit box of that frame and strikes with the damage spawnUnit left in state[7]. After the
	 * last frame it hides (isFinished then answers true) and leaves pendingSprites; dirty bit 2
	 * rebuilds the sprite lists without it. Always false: it never handles trigger 8.
	 */
	public boolean update(int tick) {
		if (this.frames == null || this.paused || this.state[5] < 0) {
			return false;
		}
		this.state[3]++;
		if (this.state[9] + 1 < this.frames[this.state[5]].length) {
			this.state[9]++;
			this.loadHitBox(this.state[5], this.state[9]);
			this.attackTargets(this.fromPlayer, this.state[7], this.stage);
			this.game.dirtyFlags |= 5;
		} else {
			this.state[5] = -1;
			this.game.pendingSprites.removeElement(this);
			this.game.dirtyFlags |= 7;
		}
		return false;
	}
}
