package unnamed;

/**
 * The player's progress; index 4 is the chapter book shown.
 */
public final class GameState {

	private static GameState instance;

	/**
	 * Five entries, all 0 at first.
	 */
	public final int[] progress = new int[5];

	public static GameState getInstance() {
		return instance == null ? (instance = new GameState()) : instance;
	}
}
