package zjq.util;

/**
 * Numbered stopwatches in milliseconds that can be paused, resumed and moved.
 */
public final class Clock {

	private static long[] starts = new long[0];
	/**
	 * The time each clock was paused at; read only while its paused flag is set.
	 */
	private static long[] pausedAt = new long[0];
	private static boolean[] paused = new boolean[0];

	private Clock() {
	}

	/**
	 * Makes count clocks, all running from now.
	 */
	public static void select(int count) {
		starts = new long[count];
		pausedAt = new long[count];
		paused = new boolean[count];
		long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			starts[i] = now;
		}
	}

	/**
	 * Starts clock i again from 0, running.
	 */
	public static void restart(int i) {
		starts[i] = System.currentTimeMillis();
		paused[i] = false;
	}

	/**
	 * Stops clock i; pausing a paused clock changes nothing.
	 */
	public static void pause(int i) {
		if (!paused[i]) {
			pausedAt[i] = System.currentTimeMillis();
			paused[i] = true;
		}
	}

	/**
	 * Lets clock i run on; the paused time is left out by moving its start.
	 */
	public static void resume(int i) {
		if (paused[i]) {
			starts[i] += System.currentTimeMillis() - pausedAt[i];
			paused[i] = false;
		}
	}

	/**
	 * The milliseconds since the last restart, without the paused time.
	 */
	public static long elapsed(int i) {
		return (paused[i] ? pausedAt[i] : System.currentTimeMillis()) - starts[i];
	}

	/**
	 * Moves the start of clock i by ms: adjust(11, -50000) makes 50 s more pass, and a positive
	 * ms takes that much off elapsed(i).
	 */
	public static void adjust(int i, long ms) {
		starts[i] += ms;
	}
}
