package unnamed;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Engine;
import main.GameMidlet;

/**
 * The client of the game server. It connects to the address in the descriptor attribute
 * Garden-Server, joins with the local player's name, and reads the server's lines on a thread of
 * its own, handing each to the table under the engine's lock. A line is a message's fields
 * separated by tabs; a list separates its items by commas, and a board is 64 gem digits, row by
 * row.
 */
public final class GameUi implements Runnable {

	private static GameUi instance;

	/** The id the server gave the local player. */
	public int localPlayerId = -1;

	private boolean joining;
	private StreamConnection connection;
	private OutputStream out;

	public static GameUi getInstance() {
		return instance == null ? (instance = new GameUi()) : instance;
	}

	/** Connects and joins, unless that is done or under way. */
	public synchronized void join() {
		// joining stays true until close, so a second call never opens a second connection.
		if (!joining) {
			joining = true;
			new Thread(this).start();
		}
	}

	public void run() {
		StreamConnection opened = null;
		try {
			opened = (StreamConnection) Connector.open(GameMidlet.instance.getAppProperty("Garden-Server"));
			// Set under this object's lock, the one send, leave and close hold.
			synchronized (this) {
				connection = opened;
				out = opened.openOutputStream();
			}
			Flags.showNotice = false;
			// The name is the first line sent.
			send("JOIN\t" + Session.getInstance().player.getName());
			Reader in = new InputStreamReader(opened.openInputStream(), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				// Lines end only at '\n'. A last line without one is dropped when the stream ends.
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				// Under the engine's lock a message never lands in the middle of a frame's update
				// or paint.
				synchronized (Engine.lock) {
					handle(Engine.text.split(line.toString(), "\t"));
				}
				line.setLength(0);
			}
		} catch (Exception e) {
			// The connection failed or broke.
		}
		synchronized (this) {
			// Unless the player left, the connection is lost.
			if (connection == opened) {
				Flags.showNotice = true;
				close();
			}
		}
	}

	private void handle(String[] m) {
		GardenBoard board = GardenBoard.getInstance();
		String type = m[0];
		if (type.equals("ID")) {
			// The id goes to both the session's player and this client.
			localPlayerId = Session.getInstance().player.id = Integer.parseInt(m[1]);
		} else if (type.equals("SEATS")) {
			// SEATS host id name id name ...: an empty seat has id -1. A seated Player stays while
			// its id and name do; a restarted server gives an old id to another player.
			BaseScreen.hostId = Integer.parseInt(m[1]);
			Vector seats = new Vector();
			// Fields after the host come in id and name pairs; an odd last field is ignored.
			for (int i = 2; i + 1 < m.length; i += 2) {
				int id = Integer.parseInt(m[i]);
				// The local player always keeps the session's Player; others are reused only while
				// the name matches.
				Player p = id == localPlayerId ? Session.getInstance().player : id == -1 ? null : BaseScreen.getPlayer(id);
				seats.addElement(p != null && p.getName().equals(m[i + 1]) ? p : new Player(id, m[i + 1]));
			}
			BaseScreen.players = seats;
			BaseScreen.playerCount = seats.size();
		} else if (type.equals("BARS")) {
			// BARS id hp maxHp mp maxMp lives hits active: the bars move toward the new values.
			Player p = BaseScreen.getPlayer(Integer.parseInt(m[1]));
			// A gain is the new value less the shown one: shown 80, new 65, a gain of -15.
			p.hpGain = Integer.parseInt(m[2]) - p.hpDisplay;
			// At least 1, even when the server sends 0.
			p.maxBar = Math.max(1, Integer.parseInt(m[3]));
			p.mpGain = Integer.parseInt(m[4]) - p.mpDisplay;
			p.maxBar2 = Math.max(1, Integer.parseInt(m[5]));
			p.lives = Integer.parseInt(m[6]);
			p.hitCount = Integer.parseInt(m[7]);
			p.active = m[8].equals("1");
		} else if (type.equals("START")) {
			board.startGame(Integer.parseInt(m[1]), Integer.parseInt(m[2]), grid(m[3]));
		} else if (type.equals("RESUME")) {
			board.resumeGame(Integer.parseInt(m[1]), grid(m[2]));
		} else if (type.equals("TURN")) {
			// The board is loaded before the turn starts on it.
			board.loadBoard(grid(m[2]));
			board.startTurn(Integer.parseInt(m[1]));
		} else if (type.equals("MOVE")) {
			board.applyMove(Integer.parseInt(m[1]), Integer.parseInt(m[2]), Integer.parseInt(m[3]));
		} else if (type.equals("RESULT")) {
			// RESULT combo attacker boosted cleared-cells cell:gem,... texts...
			board.activePlayer = Integer.parseInt(m[2]);
			board.boosted = m[3].equals("1");
			String[] cleared = list(m[4]);
			byte[] cells = new byte[cleared.length];
			for (int i = 0; i < cells.length; ++i) {
				cells[i] = Byte.parseByte(cleared[i]);
			}
			String[] dealt = list(m[5]);
			Result[] results = new Result[dealt.length];
			for (int i = 0; i < results.length; ++i) {
				String[] pair = Engine.text.split(dealt[i], ":");
				results[i] = new Result(Integer.parseInt(pair[0]), Byte.parseByte(pair[1]));
			}
			// The combo is field 1; the texts run from field 6 to the end.
			board.applyResult(cells, results, Byte.parseByte(m[1]), rest(m, 6));
		} else if (type.equals("END")) {
			// END winner lines...: auto play counts its games won and lost.
			if (Settings.autoPlay) {
				// Games count only while auto play is on.
				if (Integer.parseInt(m[1]) == localPlayerId) {
					++Flags.wins;
				} else {
					++Flags.losses;
				}
			}
			board.showDialog(rest(m, 2));
		} else if (type.equals("RESET")) {
			board.reset();
		}
	}

	private static String[] list(String field) {
		// An empty field gives no items; split would give one empty piece, which parsing rejects.
		return field.length() == 0 ? new String[0] : Engine.text.split(field, ",");
	}

	private static Vector rest(String[] fields, int from) {
		Vector v = new Vector();
		for (int i = from; i < fields.length; ++i) {
			v.addElement(fields[i]);
		}
		return v;
	}

	private static byte[][] grid(String digits) {
		byte[][] grid = new byte[8][8];
		// Cell i is row i / 8, column i % 8: 19 is row 2, column 3. The text needs at least 64
		// digits.
		for (int i = 0; i < 64; ++i) {
			grid[i / 8][i % 8] = (byte) (digits.charAt(i) - '0');
		}
		return grid;
	}

	/** Sends a line, when connected. */
	public synchronized void send(String line) {
		if (out != null) {
			try {
				out.write((line + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (Exception e) {
				// The reader finds the broken connection.
			}
		}
	}

	public void sendMove(int target, int cursor) {
		send("MOVE\t" + target + "\t" + cursor);
	}

	/** Sends the marked cells. */
	public void sendMatches(Tile[][] board) {
		StringBuffer cells = new StringBuffer();
		for (int i = 0; i < 64; ++i) {
			// Cells are numbered as in grid: row * 8 + column.
			if (board[i / 8][i % 8].marked) {
				cells.append(cells.length() > 0 ? "," : "").append(i);
			}
		}
		send("MATCH\t" + cells);
	}

	public void sendPass() {
		send("PASS");
	}

	public void sendNoMove() {
		send("NOMOVE");
	}

	/** Leaves the server. */
	public synchronized void leave() {
		if (connection != null) {
			// Sent while out is still open.
			send("LEAVE");
			close();
		}
	}

	private synchronized void close() {
		try {
			out.close();
			connection.close();
		} catch (Exception e) {
			// Closed already.
		}
		// With out null, send does nothing; with connection null, the reader sees it was replaced.
		connection = null;
		out = null;
		// Allows a later join to connect again.
		joining = false;
	}
}
