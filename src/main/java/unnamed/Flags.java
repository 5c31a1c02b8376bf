package unnamed;

/**
 * Values shown under the board: the games auto play won and lost, and whether the connection to
 * the server is lost.
 */
public final class Flags {

	public static int wins;
	public static int losses;
	/**
	 * Set when the connection fails or breaks, cleared once connected.
	 */
	public static boolean showNotice;
}
