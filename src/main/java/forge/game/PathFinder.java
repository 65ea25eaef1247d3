package forge.game;

import java.util.Vector;

import app.combat.Unit;

/**
 * A shortest walk between two map cells, found breadth first.
 */
public class PathFinder {

	/**
	 * The byte[2] cells {col, row} to walk, after the start cell and ending with the goal
	 * (Unit.walkPath heads for path[0] first). Empty when the goal is the start or cannot be
	 * reached.
	 */
	public Vector path = new Vector();

	/**
	 * Steps by the dirs offsets {dcol, drow} through cells that are not in obstacles (byte[2]
	 * cells) and that unit's scene lets pass; cellData (indexed [row][col]) gives the grid size.
	 */
	public PathFinder(Unit unit, Vector obstacles, int x0, int y0, int x1, int y1, byte[][] dirs, int[][] cellData) {
		if (cellData == null || cellData.length == 0 || (x0 == x1 && y0 == y1)) {
			return;
		}
		int rows = cellData.length;
		int cols = cellData[0].length;
		if (x0 < 0 || y0 < 0 || x0 >= cols || y0 >= rows || x1 < 0 || y1 < 0 || x1 >= cols || y1 >= rows) {
			return;
		}
		int start = y0 * cols + x0;
		int goal = y1 * cols + x1;
		// from[c] is the cell c was first reached from, -1 while unreached.
		int[] from = new int[rows * cols];
		for (int i = 0; i < from.length; i++) {
			from[i] = -1;
		}
		int[] queue = new int[rows * cols];
		int head = 0;
		int tail = 0;
		from[start] = start;
		queue[tail++] = start;
		while (head < tail && from[goal] == -1) {
			int cell = queue[head++];
			int col = cell % cols;
			int row = cell / cols;
			for (int d = 0; d < dirs.length; d++) {
				int nextCol = col + dirs[d][0];
				int nextRow = row + dirs[d][1];
				if (nextCol < 0 || nextRow < 0 || nextCol >= cols || nextRow >= rows) {
					continue;
				}
				int next = nextRow * cols + nextCol;
				if (from[next] != -1 || isObstacle(obstacles, nextCol, nextRow) || !unit.game.isPassable(nextCol, nextRow)) {
					continue;
				}
				from[next] = cell;
				queue[tail++] = next;
			}
		}
		if (from[goal] == -1) {
			return;
		}
		for (int cell = goal; cell != start; cell = from[cell]) {
			path.insertElementAt(new byte[] { (byte) (cell % cols), (byte) (cell / cols) }, 0);
		}
	}

	private static boolean isObstacle(Vector obstacles, int col, int row) {
		if (obstacles == null) {
			return false;
		}
		for (int i = 0; i < obstacles.size(); i++) {
			byte[] cell = (byte[]) obstacles.elementAt(i);
			if (cell[0] == col && cell[1] == row) {
				return true;
			}
		}
		return false;
	}
}
