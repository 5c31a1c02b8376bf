package unnamed;

/**
 * An action of the table's menu: 1 turns auto play on, 2 off, 3 and up pick a delay of DELAYS.
 */
public final class Settings implements Runnable {

	/** Whether auto play makes the local player's moves, and its wait before a move in ms. */
	public static boolean autoPlay;
	public static int autoDelay = 500;

	/** The delays that Options offers. */
	static final int[] DELAYS = {0, 500, 1000, 2000};

	private final int action;

	public Settings(int action) {
		this.action = action;
	}

	public void run() {
		if (action == 1 || action == 2) {
			autoPlay = action == 1;
		} else {
			// Action n picks DELAYS[n - 3]: action 5 gives 1000 ms.
			autoDelay = DELAYS[action - 3];
		}
	}
}
