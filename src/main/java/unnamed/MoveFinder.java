package unnamed;

/**
 * Finds a swap of two neighbouring cells that makes a line of three: the first such pair,
 * scanning the cells in order and trying the right then the lower neighbour.
 */
public final class MoveFinder {

	private int cursor;
	private int target = -1;

	public MoveFinder(Tile[][] board) {
		// Flattened so that cell = row * 8 + column, as getCursor() and getTarget() report.
		int[] gems = new int[64];
		for (int i = 0; i < 64; ++i) {
			gems[i] = board[i / 8][i % 8].gemType;
		}
		for (int cell = 0; cell < 64 && target == -1; ++cell) {
			// step is 1, then 8: the right neighbour, then the one below.
			for (int step = 1; step <= 8 && target == -1; step += 7) {
				int next = cell + step;
				// Skips the last column's right neighbour, which would wrap to the next row, and
				// the bottom row's lower one.
				if (next >= 64 || (step == 1 && cell % 8 == 7)) {
					continue;
				}
				swap(gems, cell, next);
				if (lineAt(gems, cell) || lineAt(gems, next)) {
					cursor = cell;
					target = next;
				}
				// Swapped back, so every pair is tried against the unchanged board.
				swap(gems, cell, next);
			}
		}
	}

	private static void swap(int[] gems, int a, int b) {
		int gem = gems[a];
		gems[a] = gems[b];
		gems[b] = gem;
	}

	/** @return Whether the cell's gem is in a row or column of three or more. */
	private static boolean lineAt(int[] gems, int cell) {
		int gem = gems[cell];
		int across = 1;
		int down = 1;
		// Row scans stop at the row's end, so cells 7 and 8 never count together.
		for (int c = cell - 1; c >= 0 && c / 8 == cell / 8 && gems[c] == gem; --c) {
			++across;
		}
		for (int c = cell + 1; c < 64 && c / 8 == cell / 8 && gems[c] == gem; ++c) {
			++across;
		}
		for (int c = cell - 8; c >= 0 && gems[c] == gem; c -= 8) {
			++down;
		}
		for (int c = cell + 8; c < 64 && gems[c] == gem; c += 8) {
			++down;
		}
		// A negative gem type never makes a line, however long its run.
		return gem >= 0 && (across >= 3 || down >= 3);
	}

	public int getCursor() {
		return cursor;
	}

	/** @return The cell to swap with the cursor, -1 where no swap makes a line. */
	public int getTarget() {
		return target;
	}
}
