/*
 * GardenServer: a plain stand-in for the game's server, which this project does not hold. It
 * listens on loopback only and speaks the lines that unnamed.GameUi reads and sends (fields split
 * by tabs). Two seats, the first to join hosting. It deals the board and changes it by the moves
 * and matches the players send, the way GardenBoard drops its columns, and keeps the turns, the
 * bars and the end by a plain rule of its own: each red gem (2) cleared hurts the other player 5,
 * twice that when the mover's mp bar was full; blue (3) adds 5 mp; pink (0) heals 2; four or more
 * green (1) give a life, which is spent when hp reaches 0. Each line reaches the players LATENCY
 * ms after it is sent, as over a phone network: the table replays a move's slide before the
 * move's result comes.
 *
 * Run: java stubs/GardenServer.java [port]   (port 7070 by default)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GardenServer {

	static final int HP = 30;
	static final int MP = 30;
	static final int SECONDS = 30;
	static final int LATENCY = 400;

	static class Seat {
		int id;
		String name;
		PrintWriter out;
		int hp;
		int mp;
		int lives;
		int hits;
	}

	private final List<Seat> seats = new ArrayList<>();
	private final Random random = new Random();
	private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
	private int nextId = 1;
	private final int[] board = new int[64];
	private int turn = -1;
	private int combo;
	private boolean playing;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7070, 50, InetAddress.getLoopbackAddress());
		System.out.println("GardenServer listening on " + server.getLocalSocketAddress());
		new GardenServer().serve(server);
	}

	void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> client(socket)).start();
		}
	}

	private void client(Socket socket) {
		Seat seat = null;
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				String[] m = line.split("\t", -1);
				synchronized (this) {
					if (seat == null && m[0].equals("JOIN") && seats.size() < 2) {
						seat = join(m[1], out);
					} else if (seat == null || m[0].equals("LEAVE")) {
						break;
					} else {
						handle(seat, m);
					}
				}
			}
		} catch (IOException e) {
			// The player is gone.
		}
		if (seat != null) {
			synchronized (this) {
				leave(seat);
			}
		}
	}

	private Seat join(String name, PrintWriter out) {
		Seat seat = new Seat();
		seat.id = nextId++;
		seat.name = name;
		seat.out = out;
		seats.add(seat);
		send(seat, "ID\t" + seat.id);
		sendSeats();
		return seat;
	}

	private void leave(Seat seat) {
		seats.remove(seat);
		if (playing && !seats.isEmpty()) {
			end(seats.get(0), seat.name + " left");
		}
		sendSeats();
	}

	private void handle(Seat seat, String[] m) {
		boolean host = seat == seats.get(0);
		boolean onTurn = playing && seat.id == turn;
		switch (m[0]) {
			case "START":
				if (host && !playing && seats.size() == 2) {
					start();
				}
				break;
			case "RESET":
				if (host && !playing) {
					broadcast("RESET");
				}
				break;
			case "MOVE":
				if (onTurn) {
					int target = Integer.parseInt(m[1]);
					int cursor = Integer.parseInt(m[2]);
					int gem = board[target];
					board[target] = board[cursor];
					board[cursor] = gem;
					broadcast("MOVE\t" + seat.id + "\t" + target + "\t" + cursor);
				}
				break;
			case "MATCH":
				if (onTurn) {
					match(seat, m[1].isEmpty() ? new String[0] : m[1].split(","));
				}
				break;
			case "PASS":
				if (onTurn) {
					turn = other(seat).id;
					combo = 0;
					broadcast("TURN\t" + turn + "\t" + grid());
				}
				break;
			case "NOMOVE":
				if (onTurn) {
					deal();
					broadcast("RESUME\t" + turn + "\t" + grid());
				}
				break;
			default:
				break;
		}
	}

	private void start() {
		playing = true;
		combo = 0;
		turn = seats.get(0).id;
		deal();
		for (Seat s : seats) {
			s.hp = HP;
			s.mp = s.lives = s.hits = 0;
		}
		broadcast("START\t" + turn + "\t" + SECONDS + "\t" + grid());
		sendBars();
	}

	/** Deals a random board with no line of three. */
	private void deal() {
		for (int i = 0; i < 64; ++i) {
			int gem;
			do {
				gem = random.nextInt(6);
			} while ((i % 8 >= 2 && board[i - 1] == gem && board[i - 2] == gem) || (i >= 16 && board[i - 8] == gem && board[i - 16] == gem));
			board[i] = gem;
		}
	}

	private void match(Seat seat, String[] cells) {
		Seat other = other(seat);
		boolean boosted = seat.mp >= MP;
		if (boosted) {
			seat.mp = 0;
		}
		int[] count = new int[6];
		StringBuilder cleared = new StringBuilder();
		for (String c : cells) {
			int cell = Integer.parseInt(c);
			if (board[cell] >= 0) {
				++count[board[cell]];
				board[cell] = -1;
				cleared.append(cleared.length() > 0 ? "," : "").append(cell);
			}
		}
		++combo;
		List<String> texts = new ArrayList<>();
		int damage = count[2] * 5 * (boosted ? 2 : 1);
		other.hits = count[2];
		seat.hits = 0;
		other.hp = Math.max(0, other.hp - damage);
		seat.hp = Math.min(HP, seat.hp + count[0] * 2);
		seat.mp = Math.min(MP, seat.mp + count[3] * 5);
		if (damage > 0) {
			texts.add(other.name + " -" + damage + " hp");
		}
		if (count[0] > 0) {
			texts.add(seat.name + " +" + count[0] * 2 + " hp");
		}
		if (count[1] >= 4) {
			++seat.lives;
			texts.add(seat.name + " +1 life");
		}
		if (other.hp == 0 && other.lives > 0) {
			--other.lives;
			other.hp = HP;
			texts.add(other.name + " spends a life");
		}
		collapse();
		StringBuilder dealt = new StringBuilder();
		for (int i = 0; i < 64; ++i) {
			if (board[i] == -2) {
				board[i] = random.nextInt(6);
				dealt.append(dealt.length() > 0 ? "," : "").append(i).append(':').append(board[i]);
			}
		}
		sendBars();
		broadcast("RESULT\t" + combo + "\t" + seat.id + "\t" + (boosted ? 1 : 0) + "\t" + cleared + "\t" + dealt
				+ (texts.isEmpty() ? "" : "\t" + String.join("\t", texts)));
		if (other.hp == 0) {
			end(seat, other.name + " is beaten");
		}
	}

	/**
	 * Drops the columns as GardenBoard.collapseColumns does: each cleared cell (-1), scanned
	 * bottom-up, pulls the cells above it down a row and leaves -2 at the top.
	 */
	private void collapse() {
		for (int i = 0; i < 8; ++i) {
			for (int j = 7; j >= 0; --j) {
				if (board[(j << 3) + i] == -1) {
					for (int cell = (j << 3) + i; cell / 8 > 0; cell -= 8) {
						board[cell] = board[cell - 8];
					}
					board[i] = -2;
					++j;
				}
			}
		}
	}

	private void end(Seat winner, String line) {
		playing = false;
		turn = -1;
		broadcast("END\t" + winner.id + "\t" + winner.name + " wins\t" + line);
	}

	private Seat other(Seat seat) {
		return seats.get(seats.get(0) == seat ? 1 : 0);
	}

	private String grid() {
		StringBuilder digits = new StringBuilder();
		for (int gem : board) {
			digits.append(gem);
		}
		return digits.toString();
	}

	private void sendSeats() {
		StringBuilder line = new StringBuilder("SEATS\t" + (seats.isEmpty() ? -1 : seats.get(0).id));
		for (int i = 0; i < 2; ++i) {
			line.append(i < seats.size() ? "\t" + seats.get(i).id + "\t" + seats.get(i).name : "\t-1\t-");
		}
		broadcast(line.toString());
	}

	private void sendBars() {
		for (Seat s : seats) {
			broadcast("BARS\t" + s.id + "\t" + s.hp + "\t" + HP + "\t" + s.mp + "\t" + MP + "\t" + s.lives + "\t" + s.hits + "\t" + (s.mp >= MP ? 1 : 0));
		}
	}

	private void broadcast(String line) {
		for (Seat s : seats) {
			send(s, line);
		}
	}

	private void send(Seat seat, String line) {
		network.schedule(() -> {
			seat.out.print(line + "\n");
			seat.out.flush();
		}, LATENCY, TimeUnit.MILLISECONDS);
	}
}
