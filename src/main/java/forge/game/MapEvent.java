package forge.game;

import java.util.Vector;

import app.combat.Unit;

/**
 * A queued run of one entity's event script, resumed by MapScene phase 14 from step.
 */
public class MapEvent {

	/**
	 * The entity whose script runs (a row of MapScene.entityScripts).
	 */
	public int entity;
	/**
	 * The trigger type that script words must match.
	 */
	public int type;
	/**
	 * The entity's state byte; a word runs when its condition is 0 or equals this.
	 */
	public int condition;
	/**
	 * The unit that raised the event, or null.
	 */
	public Unit owner;
	/**
	 * The next script word to run.
	 */
	public int step;
	/**
	 * 0 runs the script from step; other values wait in a MapScene phase 14 case.
	 */
	public int phase;
	/**
	 * Parameters of the waiting phase.
	 */
	public int[] args = new int[6];
	/**
	 * The units that a phase moves or animates together.
	 */
	public Vector targets = new Vector();
	/**
	 * Whether the current dialog line has been shown.
	 */
	public boolean shown;

	public MapEvent(int entity, int type, int condition, Unit owner) {
		this.entity = entity;
		this.type = type;
		this.condition = condition;
		this.owner = owner;
	}

	/**
	 * The same event. The charge event passes true and the others false, but nothing reads
	 * a field the flag could set, so it is not stored.
	 */
	public MapEvent(int entity, int type, int condition, Unit owner, boolean flag) {
		this(entity, type, condition, owner);
	}

	/**
	 * Called by phase 14 on the newest queued event just before it dispatches on phase. It does
	 * nothing, because that dispatch needs nothing prepared: case 0 hands the event to runEvent,
	 * which resumes from step; every waiting case reads its own args and targets (both made by
	 * the constructor, and targets emptied by runEvent after each word) and itself sets phase back
	 * to 0 and advances step when it is done. Counting anything here would count twice.
	 */
	public void advance() {
	}
}
