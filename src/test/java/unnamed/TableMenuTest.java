/*
 * JUnit tests for the host's table menu, driven through Harness. Before each test a table opens
 * with this game as host and a socket peer seated. Each test then picks a menu row with keys and
 * checks static game state (Settings, Engine's alert, Flags) or the lines the peer receives. The
 * game runs once for the whole JVM, so the teardown turns auto play off and closes the peer. The
 * last test checks MoveFinder on boards it builds itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.get;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.Engine;
import main.GameMidlet;

/** The rows of the host's menu before the start: auto play, help, start, reset, players, options, exit. */
public class TableMenuTest {

	private Harness.Peer peer;

	@Before
	public void openTable() throws Exception {
		peer = Harness.table();
	}

	@After
	public void leave() throws Exception {
		// Static state outlives the test because the game is started only once, so auto play left
		// on would move in later tests.
		Settings.autoPlay = false;
		peer.close();
	}

	private static String row(int row) {
		// Reads the label of a menu row from MenuScreen's private items vector, by index.
		return ((Command) ((Vector) get(MenuScreen.getInstance(), "items")).elementAt(row)).label;
	}

	@Test
	public void autoPlayTurnsOnAndOffAndTheMenuOffersTheOther() {
		Harness.menu(0);
		assertTrue(Settings.autoPlay);
		Harness.key(-6);
		assertEquals(Labels.text[0], row(0));
		Harness.key(Engine.KEY_NUM5);
		assertFalse(Settings.autoPlay);
	}

	@Test
	public void helpShowsTheHelpTextUntilAKeyIsPressed() {
		Harness.menu(1);
		assertEquals(Labels.text[2], get(Engine.class, "alert"));
		Harness.key(Engine.KEY_NUM5);
		assertNull(get(Engine.class, "alert"));
		assertSame(GardenBoard.getInstance(), Engine.screen);
	}

	@Test
	public void resetResetsTheTableForBothPlayers() throws Exception {
		Player local = Session.getInstance().player;
		// Set under the engine's lock so no frame runs mid-change; the server's RESET arrives
		// after its latency, hence the await.
		Harness.locked(() -> local.lives = 3);
		Harness.menu(3);
		peer.expect("RESET");
		Harness.await(() -> local.lives == 0);
	}

	@Test
	public void playersShowsTheSeatedNames() {
		Harness.menu(4);
		assertEquals(Session.getInstance().player.getName() + "|Rose", get(Engine.class, "alert"));
	}

	@Test
	public void playersShowsTheNameTheServerGivesASeatThatAnotherHadBefore() throws Exception {
		// As after the server restarts: the Player of the id that the next to join gets still sits here.
		peer.close();
		Harness.await(() -> BaseScreen.getPlayer(peer.id) == null);
		Vector stale = new Vector();
		stale.addElement(Session.getInstance().player);
		// The server hands out ids in order, so peer.id + 1 is the id the next joiner, Iris, will
		// get.
		stale.addElement(new Player(peer.id + 1, "Gone"));
		Harness.locked(() -> BaseScreen.players = stale);
		peer = new Harness.Peer("Iris");
		// Waits until the server's SEATS line has replaced the stale vector.
		Harness.await(() -> BaseScreen.players != stale);
		Harness.menu(4);
		assertEquals(Session.getInstance().player.getName() + "|Iris", get(Engine.class, "alert"));
	}

	@Test
	public void optionsSetTheAutoPlayDelay() {
		Harness.menu(5);
		assertEquals("1000" + Labels.text[7], row(2));
		// Two steps down from row 0 reach row 2, the 1000 entry.
		Harness.key(Engine.KEY_NUM8);
		Harness.key(Engine.KEY_NUM8);
		Harness.key(Engine.KEY_NUM5);
		assertEquals(1000, Settings.autoDelay);
		// Sets the delay back to 500 for later tests.
		Harness.locked(() -> Settings.autoDelay = 500);
	}

	@Test
	public void exitLeavesTheServerAndShowsTheChapterList() throws Exception {
		Harness.menu(6);
		assertSame(ChapterListScreen.getInstance(), Engine.screen);
		String[] seats;
		// SEATS carries host, id, name, id, name, so seats[2] equals the peer's id once the host
		// has left and the peer is first; seats[4] is then -1 for the empty second seat.
		do {
			seats = peer.expect("SEATS");
		} while (!seats[2].equals("" + peer.id));
		assertEquals("-1", seats[4]);
	}

	@Test
	public void autoPlayMovesOnEachTurnAndCountsTheGameLostAndTheTableResets() throws Exception {
		Harness.menu(0);
		Harness.startGame(peer);
		assertEquals(GameMidlet.game.localPlayerId, Integer.parseInt(peer.expect("MOVE")[1]));
		peer.expect("TURN");
		// Passing hands the turn back, so auto play must move a second time.
		peer.send("PASS");
		assertEquals(GameMidlet.game.localPlayerId, Integer.parseInt(peer.expect("MOVE")[1]));
		peer.expect("TURN");
		int lost = Flags.losses;
		peer.clearEveryCell();
		peer.expect("END");
		Harness.await(() -> !BaseScreen.started);
		assertEquals(lost + 1, Flags.losses);
	}

	@Test
	public void aLostConnectionShowsTheNotice() throws Exception {
		Harness.startGame(peer);
		assertFalse(Flags.showNotice);
		((java.io.OutputStream) get(GameMidlet.game, "out")).close();
		Harness.await(() -> Flags.showNotice);
	}

	@Test
	public void moveFinderPicksASwapThatMakesALineOrNone() {
		byte[] gems = new byte[64];
		for (int i = 0; i < 64; ++i) {
			// Each cell is (column + 2·row) mod 3, times 2, so every row and column cycles 0, 2,
			// 4.
			gems[i] = (byte) ((i % 8 + 2 * (i / 8)) % 3 * 2);
		}
		assertEquals(-1, new MoveFinder(GardenBoardTest.tilesOf(gems)).getTarget());
		// Row 0 then ends 2, 4, 2, 2: swapping cells 4 and 5 lines up 5 to 7.
		gems[6] = 2;
		MoveFinder finder = new MoveFinder(GardenBoardTest.tilesOf(gems));
		assertEquals(4, finder.getCursor());
		assertEquals(5, finder.getTarget());
	}
}
