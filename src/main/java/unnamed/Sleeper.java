package unnamed;

/**
 * Waits on the calling thread.
 */
public final class Sleeper {

	public static void sleep(long ms) {
		try {
			// An interrupt ends the wait early and is not passed on.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Woken early.
		}
	}
}
