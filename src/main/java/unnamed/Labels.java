package unnamed;

/**
 * Texts of the table: 0 auto play off, 1 auto play on, 2 the help text, 3 and 4 the prefixes of
 * Flags' two values, 5 the lost-connection notice, 6 the combo prefix, 7 the unit of the auto play
 * delays, 8 help.
 */
public final class Labels {

	/**
	 * Indexed 0 to 8 as listed above; null until assigned.
	 */
	public static String[] text;
}
