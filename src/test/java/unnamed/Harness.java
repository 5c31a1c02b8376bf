package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import main.Engine;
import main.GameMidlet;

/**
 * Starts the real game once in this JVM, in MicroEmulator's headless host, against the server
 * stand-in on a loopback port, and gives it keys and pointer events through the host.
 */
final class Harness {

	static int port;

	/** The screen and the chapter table shown once the game started. */
	static Object firstScreen;
	static String[][] firstTable;
	private static Process server;

	/**
	 * Every test calls this, so the game and server start only once per JVM; being synchronized
	 * keeps two callers from starting both twice.
	 */
	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Port 0 makes the system pick a free loopback port; the socket is closed at once so the
		// server process can bind that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Runs the server's source file with this JVM's own java launcher and passes the port as
		// its first argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GardenServer.java", "" + port)
				.redirectErrorStream(true).start();
		// Stops the server process when the test JVM exits, since nothing else does.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Blocks until the server prints its first line, so its socket is listening before the
		// game connects.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The game reads the server address from the Garden-Server property of this jad.
		File jad = new File("target/test.jad");
		try (FileWriter w = new FileWriter(jad)) {
			w.write("Garden-Server: socket://127.0.0.1:" + port + "\n");
		}
		org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--usesystemclassloader", "main.GameMidlet",
				"--propertiesjad", jad.getPath()});
		// Waits for a few frames, so the screen and table below are the ones the game settled on.
		await(() -> Engine.frame > 2);
		firstScreen = Engine.screen;
		firstTable = GameMidlet.labels[0];
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets two frames pass. */
	static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		frames(2);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		frames(2);
	}

	/** Drags from one point to another over a few frames. */
	static void drag(int x, int y, int toX, int toY, int steps) {
		display().pointerPressed(x, y);
		frames(1);
		for (int i = 1; i <= steps; ++i) {
			// Multiplying before dividing keeps each step from truncating to zero, and the last
			// step lands exactly on the end point: from 0 to 100 in 3 steps gives 33, 66 and 100.
			display().pointerDragged(x + (toX - x) * i / steps, y + (toY - y) * i / steps);
			frames(1);
		}
		display().pointerReleased(toX, toY);
		frames(2);
	}

	static void frames(int n) {
		// The end is counted from the frame current at the call, not from any earlier one.
		int end = Engine.frame + n;
		await(() -> Engine.frame >= end);
	}

	static void await(BooleanSupplier condition) {
		// Gives each condition 20 seconds. The fail call throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Sleeper.sleep(10);
		}
	}

	/** Runs code under the engine's lock, between two frames. */
	static void locked(Runnable code) {
		synchronized (Engine.lock) {
			code.run();
		}
	}

	/** Shows the chapter list with its first book loaded, as after a start. */
	static ChapterListScreen list() throws Exception {
		start();
		locked(() -> {
			if (Engine.screen instanceof BaseScreen) {
				((BaseScreen) Engine.screen).handleAction(5, 0);
			}
			// The game lives on across tests, so the list's state and any alert left by an earlier
			// test are cleared here.
			ChapterListScreen list = ChapterListScreen.getInstance();
			set(Engine.class, "alert", null);
			set(list, "expanded", false);
			list.selectedIndex = 0;
			Engine.show(list);
			list.handleCommand(1, -1);
		});
		frames(2);
		return ChapterListScreen.getInstance();
	}

	/** Opens the table from a chapter entry as its host, then seats a second player. */
	static Peer table() throws Exception {
		list();
		key(-6);
		key(-6);
		// The -1 check stops an unset hostId from counting as a match.
		await(() -> Engine.screen == GardenBoard.getInstance() && BaseScreen.hostId != -1 && BaseScreen.hostId == GameMidlet.game.localPlayerId);
		Peer peer = new Peer("Rose");
		// The peer only counts as seated once the game itself knows its player.
		await(() -> BaseScreen.getPlayer(peer.id) != null);
		return peer;
	}

	/** Chooses a row of the table's menu with keys. */
	static void menu(int row) {
		// The first press opens the menu. Each NUM8 moves down a row and NUM5 chooses, so row 0
		// needs no NUM8.
		key(-6);
		for (int i = 0; i < row; ++i) {
			key(Engine.KEY_NUM8);
		}
		key(Engine.KEY_NUM5);
	}

	/** Starts from the host's menu and waits until the opening drop lands. */
	static void startGame(Peer peer) throws Exception {
		menu(2);
		peer.expect("START");
		await(() -> BaseScreen.started && !(Boolean) get(GardenBoard.getInstance(), "animating"));
	}

	static Object get(Object owner, String name) {
		try {
			// Passing a Class reads a static field. getDeclaredField looks only at that exact
			// class, so a field declared in a superclass ends in an AssertionError.
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A second player: a socket client speaking the server's lines. */
	static final class Peer {
		final BlockingQueue<String[]> lines = new LinkedBlockingQueue<>();
		private final PrintWriter out;
		private final Socket socket;
		int id;

		Peer(String name) throws Exception {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null; ) {
						// The -1 limit keeps trailing empty fields, so each field keeps its
						// position.
						lines.add(line.split("\t", -1));
					}
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread, so a peer that is never closed does not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
			send("JOIN\t" + name);
			// The game sees the other lines that come before ID, but expect skips them here.
			id = Integer.parseInt(expect("ID")[1]);
		}

		void send(String line) {
			// A fixed "\n" is used rather than println, whose line separator depends on the
			// platform.
			out.print(line + "\n");
			out.flush();
		}

		/** @return The next line of that type, skipping others. */
		String[] expect(String type) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			String[] m;
			do {
				// Lines of other types are removed from the queue and lost. Once the time is up,
				// the timeout goes negative, poll returns null, and the test fails.
				m = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (m == null) {
					fail("no " + type);
				}
			} while (!m[0].equals(type));
			return m;
		}

		/** Clears the whole board five times on its turn; the stand-in takes the cells it is sent, so the other player is beaten. */
		void clearEveryCell() {
			// Builds "MATCH\t0,1,…,63", naming every cell of the 8 by 8 board.
			StringBuilder all = new StringBuilder("MATCH\t0");
			for (int i = 1; i < 64; ++i) {
				all.append(',').append(i);
			}
			for (int i = 0; i < 5; ++i) {
				send(all.toString());
			}
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
