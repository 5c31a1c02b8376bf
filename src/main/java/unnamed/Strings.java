package unnamed;

import main.Engine;

/**
 * The screen texts, read from a plain UTF-8 resource, one a line in the order of load(); the lines
 * after them are Labels.text.
 */
public final class Strings {

	/** The folder of the main images. */
	public static final String RESOURCES_MAIN = "/img/";

	public static String TITLE;
	public static String LABEL_CHAPTER;
	public static String LABEL_SELECT;
	public static String LABEL_EXTRA;
	public static String LABEL_BACK;
	public static String MSG_OPENED;
	public static String MSG_LOADING;
	public static String MSG_DONE;
	public static String selectLabel;
	public static String passLabel;
	public static String loadingLabel;
	public static String startLabel;
	public static String resetLabel;
	public static String playersLabel;
	public static String optionsLabel;
	public static String exitLabel;
	public static String closeLabel;
	public static String menuLabel;
	private static String suffix;

	/** @param text The resource's text. */
	public static void load(String text) {
		// Needs at least 19 lines; with fewer, the first missing index throws.
		String[] lines = Engine.text.split(text, "\n");
		TITLE = lines[0];
		LABEL_CHAPTER = lines[1];
		LABEL_SELECT = lines[2];
		LABEL_EXTRA = lines[3];
		LABEL_BACK = lines[4];
		MSG_OPENED = lines[5];
		MSG_LOADING = lines[6];
		MSG_DONE = lines[7];
		selectLabel = lines[8];
		passLabel = lines[9];
		loadingLabel = lines[10];
		startLabel = lines[11];
		resetLabel = lines[12];
		playersLabel = lines[13];
		optionsLabel = lines[14];
		exitLabel = lines[15];
		closeLabel = lines[16];
		menuLabel = lines[17];
		suffix = lines[18];
		Labels.text = new String[lines.length - 19];
		System.arraycopy(lines, 19, Labels.text, 0, Labels.text.length);
	}

	/** @return What follows a player's name at the table. */
	public static String nameSuffix() {
		return suffix;
	}
}
