package zjq.ui;

/**
 * Shared constants of the map scene, its units and the menu screens.
 */
public interface MapListener {

	/**
	 * Item quality 0..3 to an index of GameCanvas.colors: white, green, blue and orange.
	 */
	int[] colorIndex = { 8, 10, 9, 14 };
}
