package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Engine;

/**
 * The base of a table played through the game server: the seats, the turn timer, the soft keys,
 * the menu popup and the result dialog.
 */
public abstract class BaseScreen extends Loader {

	/** The seats, each a Player; id -1 is an empty seat. */
	public static Vector players = new Vector();
	/**
	 * Set to players.size() by each SEATS message.
	 */
	public static int playerCount;

	/** The host's id. */
	public static int hostId = -1;

	/** Whether the table has laid out a game, and whether that game is still going. */
	public static boolean started;
	public static boolean active;

	/** The turn's length in seconds, when it runs out, and the time of the last check. */
	public static int seconds;
	public static long timerEnd;
	public static long timeNow;

	/** The state while the local player waits, and while the result dialog shows. */
	public static final Command idleState = new Command("", -2);
	public static final Command dialogState = new Command("", -3);

	/** The popup open over the table, if any. */
	public static MenuScreen dialogOpen;

	/** The fire key's command, the right soft key's command, and the player on turn. */
	public Command currentState;
	public Command rightCommand;
	public int currentPlayer = -1;

	/** Stops the turn timer and marks the game as over. */
	public static void clearStates() {
		// A timerEnd of 0 stands for no running turn timer.
		timerEnd = 0L;
		active = false;
	}

	/** @return The seated player with that id, or null. */
	public static Player getPlayer(int id) {
		for (int i = 0; i < players.size(); ++i) {
			Player p = (Player) players.elementAt(i);
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/** Opens the table in its lobby and joins the server. */
	public void onEnter() {
		// Drops input pending from the previous screen.
		super.onEnter();
		reset();
		layoutBoard();
		// Does nothing while a join is under way or connected.
		GameUi.getInstance().join();
	}

	public final void handleCommand(int id, int key) {
		handleAction(id, key);
	}

	/**
	 * @param id 1 start, 2 reset, 3 players, 4 options, 5 exit, -1 the result dialog's Close.
	 * @param index The menu row chosen, or the key.
	 */
	public void handleAction(int id, int index) {
		switch (id) {
			case -1:
				reset();
				break;
			case 1:
				GameUi.getInstance().send("START");
				break;
			case 2:
				GameUi.getInstance().send("RESET");
				break;
			case 3: {
				StringBuffer names = new StringBuffer();
				// Empty seats are skipped; '|' puts each name on its own line of the alert panel.
				for (int i = 0; i < playerCount; ++i) {
					Player p = (Player) players.elementAt(i);
					if (p.id != -1) {
						names.append(names.length() > 0 ? "|" : "").append(p.getName());
					}
				}
				Engine.showAlert(names.toString());
				break;
			}
			case 4: {
				Vector items = new Vector();
				for (int i = 0; i < Settings.DELAYS.length; ++i) {
					// Row i runs Settings(3 + i); its label is the delay followed by unit text 7.
					items.addElement(new Command(Settings.DELAYS[i] + Labels.text[7], new Settings(3 + i)));
				}
				MenuScreen.getInstance().show(items, 0);
				break;
			}
			case 5:
				// Leaves the server before the chapter list shows.
				GameUi.getInstance().leave();
				Engine.show(ChapterListScreen.getInstance());
				break;
			default:
				break;
		}
	}

	/** Sets the menu's soft key. */
	public void layoutBoard() {
		leftMenu = new MenuItem(Strings.menuLabel, 0);
	}

	/** Closes any popup and clears the players for a new game. */
	public void prepareGame() {
		active = true;
		dialogOpen = null;
		for (int i = 0; i < players.size(); ++i) {
			((Player) players.elementAt(i)).resetState();
		}
	}

	/** Reads the input and walks each player from homeX toward targetX. */
	public void update() {
		// While the result dialog shows, the fire key runs the dialog's command.
		centerMenu = currentState == dialogState ? DialogScreen.getInstance().command : currentState;
		rightMenu = rightCommand;
		// With a popup open, the table's own soft keys are not handled.
		if (dialogOpen != null) {
			dialogOpen.update();
		} else {
			handleInput();
		}
		for (int i = 0; i < playerCount; ++i) {
			Player p = (Player) players.elementAt(i);
			++p.frameTick;
			if (p.emotion > 0) {
				--p.emotion;
			}
			int d = p.targetX - p.homeX;
			// At most 4 pixels a frame: a gap of 10 closes in steps of 4, 4 and 2.
			p.homeX += d > 4 ? 4 : d < -4 ? -4 : d;
			// A player faces the other one, and turns round while it walks back.
			p.setFacing((byte) (p.homeX != p.targetX && d > 0 == (p.transform != 0) ? 1 : 0));
		}
	}

	/** Hands the soft keys on. */
	public void handleInput() {
		super.update();
	}

	/** Places the seats side by side in the lobby. */
	public void updateLobby() {
		for (int i = 0; i < playerCount; ++i) {
			Player p = (Player) players.elementAt(i);
			// Seat i sits at (2i + 1)/4 of the width: 60 and 180 on a 240-pixel screen.
			p.homeX = p.targetX = Engine.screenWidth * (1 + 2 * i) / 4;
			p.y = Engine.centerY;
			// The first seat is drawn unmirrored, the others mirrored.
			p.transform = i == 0 ? 0 : Constants.mirror;
		}
	}

	public void paintBoard(Graphics g) {
		Engine.background.paint(g);
		Engine.background.paintOverlay(g);
		paintBackground(g);
		Engine.resetClip(g);
	}

	public abstract void paintBackground(Graphics g);

	/** Draws the seated players, with their names in the lobby, where an empty seat shows "-". */
	public void paintFrame(Graphics g) {
		for (int i = 0; i < playerCount; ++i) {
			Player p = (Player) players.elementAt(i);
			if (p.id != -1) {
				PlayerUi.draw(g, p);
			}
			if (!started) {
				Engine.smallFont.draw(g, p.id == -1 ? "-" : p.getName(), p.homeX, p.y + 2, 2);
			}
		}
	}

	/** Drops the turn and any popup. */
	public void reset() {
		currentState = null;
		rightCommand = null;
		currentPlayer = -1;
		dialogOpen = null;
		clearStates();
	}

	/** Paints the popup, the result dialog and the soft keys over the table. */
	public void paint(Graphics g) {
		Engine.resetClip(g);
		if (dialogOpen != null) {
			dialogOpen.paint(g);
		}
		// Paints nothing unless the dialog has lines.
		DialogScreen.getInstance().paint(g);
		// Last, so the soft-key bar covers the board.
		super.paint(g);
	}
}
