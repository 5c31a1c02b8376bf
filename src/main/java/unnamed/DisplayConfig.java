package unnamed;

/**
 * Sizes of the layout, in pixels.
 */
public final class DisplayConfig {

	public static final int scale = 1;
	public static final int padding = 4;
	public static final int iconHeight = 10;
	/** How far above a box its subtitle starts. */
	public static final int footerOffset = 16;
	public static final int lineHeight = 12;
	/**
	 * The row height of panels, dialog lines and lists.
	 */
	public static final int itemHeight = 18;
}
