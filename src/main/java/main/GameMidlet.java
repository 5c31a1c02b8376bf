package main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChapterListScreen;
import unnamed.GameUi;
import unnamed.Strings;

/**
 * The start: creates the engine, loads the texts and the first chapter table, and shows the
 * chapter list.
 */
public final class GameMidlet extends MIDlet {

	/** The running MIDlet, for its descriptor attributes. */
	public static GameMidlet instance;

	/** The canvas and its game loop. */
	public static Engine engine;

	/** The client of the game server; it knows the local player's id. */
	public static GameUi game;

	/** Chapter titles and entry labels, entry values and entry numbers, per book. */
	public static String[][][] labels = new String[1][][];
	public static String[][][] values = new String[1][][];
	public static int[][][] numbers = new int[1][][];

	/** The chapter files of each book, tried in turn by the chapter list's Extra. */
	public static final String[][] chapterFiles = {{"/chapters1.txt", "/chapters2.txt", "/chapters3.txt"}};

	/** Nothing sets it: the chapter list offers Extra while it is 0. */
	public static int demoFlag;

	protected void startApp() {
		// startApp also runs on resume after pauseApp; a set engine means everything already
		// exists.
		if (engine != null) {
			return;
		}
		instance = this;
		game = GameUi.getInstance();
		// Texts are loaded before the chapter list is built.
		Strings.load(loadText("/strings.txt"));
		engine = new Engine();

		// The first chapter table is read by the same parser as the list's Extra.
		ChapterListScreen list = ChapterListScreen.getInstance();
		list.handleCommand(1, -1);
		// The screen is set before the loop starts, because run calls screen.update with no null
		// check.
		Engine.show(list);
		Display.getDisplay(this).setCurrent(engine);
		new Thread(engine).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		game.leave();
	}

	/**
	 * @param name The resource name.
	 * @return The resource's UTF-8 text, or null where it is missing.
	 */
	public static String loadText(String name) {
		InputStream in = GameMidlet.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		StringBuffer text = new StringBuffer();
		try {
			// Reads one char at a time. A missing resource or a read error both give null.
			Reader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				text.append((char) c);
			}
			reader.close();
		} catch (java.io.IOException e) {
			return null;
		}
		return text.toString();
	}
}
