/*
 * Plays a two-seat table against a Harness.Peer that sends and expects tab-separated messages such
 * as MOVE, RESULT, TURN and END, and checks what the board shows and sends. Each test opens the
 * table before it runs and closes the peer after. Cells run 0 to 63 row by row, so cell / 8 is the
 * row and cell % 8 the column. gems() copies the board's gem types under the harness lock, and
 * digits() turns a 64-digit grid from the peer into the same form for comparison.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.get;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.Engine;
import main.GameMidlet;

public class GardenBoardTest {

	private GardenBoard board;
	private Harness.Peer peer;

	@Before
	public void openTable() throws Exception {
		peer = Harness.table();
		board = GardenBoard.getInstance();
	}

	@After
	public void leave() throws Exception {
		peer.close();
	}

	private void start() throws Exception {
		Harness.startGame(peer);
	}

	private Object field(String name) {
		return get(board, name);
	}

	private byte[] gems() {
		byte[] gems = new byte[64];
		Harness.locked(() -> {
			Tile[][] tiles = (Tile[][]) field("board");
			for (int i = 0; i < 64; ++i) {
				gems[i] = (byte) tiles[i / 8][i % 8].gemType;
			}
		});
		return gems;
	}

	private static byte[] digits(String grid) {
		byte[] gems = new byte[64];
		for (int i = 0; i < 64; ++i) {
			// Each character is one gem: a grid starting "305" gives gems 3, 0 and 5.
			gems[i] = (byte) (grid.charAt(i) - '0');
		}
		return gems;
	}

	/** Moves the cursor with keys 2/4/6/8, picks the gem with Select and swaps it toward key. */
	private void swap(int cell, int key) {
		int cursor = (Integer) field("cursorIndex");
		while (cursor % 8 != cell % 8 || cursor / 8 != cell / 8) {
			// Rows are walked first, then columns: from cursor 0 to cell 10 that is key 8 once,
			// then key 6 twice.
			Harness.key(cursor / 8 < cell / 8 ? Engine.KEY_NUM8 : cursor / 8 > cell / 8 ? Engine.KEY_NUM2 : cursor % 8 < cell % 8 ? Engine.KEY_NUM6 : Engine.KEY_NUM4);
			cursor = (Integer) field("cursorIndex");
		}
		Harness.key(Engine.KEY_NUM5);
		Harness.key(key);
	}

	@Test
	public void bothSeatsShowInTheLobbyAndTheHostsStartStartsTheGame() throws Exception {
		assertEquals(2, BaseScreen.playerCount);
		assertEquals("Rose", BaseScreen.getPlayer(peer.id).getName());
		assertSame(Session.getInstance().player, BaseScreen.getPlayer(GameMidlet.game.localPlayerId));
		start();
		assertTrue(BaseScreen.started);
	}

	@Test
	public void startDealsTheBoardAndBarsAndTheHostGetsSelectAndPass() throws Exception {
		start();
		String[] bars = peer.expect("BARS");
		// Waits for the state and right-command ids that go with the host's Select and Pass.
		Harness.await(() -> board.currentState != null && board.currentState.id == 20 && board.rightCommand != null && board.rightCommand.id == 21);
		Player local = BaseScreen.getPlayer(GameMidlet.game.localPlayerId);
		// The hp bar has finished filling to 30 once its gain is used up.
		Harness.await(() -> local.hpDisplay == 30 && local.hpGain == 0);
		assertEquals(Integer.parseInt(bars[3]), local.maxBar);
		assertTrue(BaseScreen.timerEnd > System.currentTimeMillis());
	}

	@Test
	public void aTurnWithNoMoveGetsANewBoardThatDropsIn() throws Exception {
		start();
		byte[][] stuck = new byte[8][8];
		for (int i = 0; i < 64; ++i) {
			// A repeating pattern of gems 0, 2 and 4 that the test relies on to offer no move, so
			// the turn should bring a RESUME with a new board.
			stuck[i / 8][i % 8] = (byte) ((i % 8 + 2 * (i / 8)) % 3 * 2);
		}
		Harness.locked(() -> {
			board.loadBoard(stuck);
			board.startTurn(GameMidlet.game.localPlayerId);
		});
		String[] resume = peer.expect("RESUME");
		Harness.await(() -> (Boolean) field("animating"));
		// While it drops in, the board already holds the grid from RESUME's field 2.
		assertArrayEquals(digits(resume[2]), gems());
		Harness.await(() -> !(Boolean) field("animating") && board.currentState != null && board.currentState.id == 20);
	}

	@Test
	public void aSwapWithoutALineSlidesBackAndOneWithALineIsPlayedAndDropsAsTheServerDoes() throws Exception {
		start();
		byte[] before = gems();
		int cell = 0;
		// Seeks the first cell, outside the last column, whose swap with its right neighbour makes
		// no line.
		while (cell % 8 == 7 || line(swapped(before, cell, cell + 1), cell) || line(swapped(before, cell, cell + 1), cell + 1)) {
			++cell;
		}
		swap(cell, Engine.KEY_NUM6);
		Harness.await(() -> board.currentState != null && board.currentState.id == 20 && !(Boolean) field("swapPending"));
		assertArrayEquals(before, gems());

		MoveFinder finder = new MoveFinder(tilesOf(before));
		// The swap starts at the target and goes back toward the cursor: left when the target is
		// the right neighbour, else up.
		swap(finder.getTarget(), finder.getTarget() == finder.getCursor() + 1 ? Engine.KEY_NUM4 : Engine.KEY_NUM2);
		String[] move = peer.expect("MOVE");
		assertEquals(GameMidlet.game.localPlayerId, Integer.parseInt(move[1]));
		String[] result = peer.expect("RESULT");
		assertTrue(result[4].length() > 0);
		// Once the cascades end the turn passes; the board then is the server's.
		byte[][] passed = new byte[1][];
		// The board is caught the moment the turn passes, before later updates can change it.
		Harness.await(() -> {
			if (board.currentPlayer == -1 && passed[0] == null) {
				passed[0] = gems();
			}
			return passed[0] != null;
		});
		String[] turn = peer.expect("TURN");
		assertEquals(peer.id, Integer.parseInt(turn[1]));
		assertArrayEquals(digits(turn[2]), passed[0]);
	}

	@Test
	public void aDragFromAGemSwapsItWithItsNeighbour() throws Exception {
		start();
		MoveFinder finder = new MoveFinder(tilesOf(gems()));
		int size = (Integer) field("cellSize");
		int x = (Integer) field("boardX") + finder.getTarget() % 8 * size + size / 2;
		int y = (Integer) field("boardY") + finder.getTarget() / 8 * size + size / 2;
		boolean across = finder.getTarget() == finder.getCursor() + 1;
		Harness.drag(x, y, across ? x - size : x, across ? y : y - size, 3);
		String[] move = peer.expect("MOVE");
		// MOVE carries the dragged cell in field 2 and its neighbour in field 3.
		assertEquals(finder.getTarget() + "/" + finder.getCursor(), move[2] + "/" + move[3]);
	}

	@Test
	public void aCascadeIsFoundAndSentInTheSameTurn() throws Exception {
		start();
		// Swapping cells 58 and 59 lines up row 7's first three gems; when they clear, the gems
		// above drop so that 49, 50 and 51 line up too.
		byte[] gems = new byte[64];
		for (int i = 0; i < 64; ++i) {
			// Background gems 3 to 5 stay apart from the 0, 1 and 2 that the cascade uses.
			gems[i] = (byte) ((i % 8 + 2 * (i / 8)) % 3 + 3);
		}
		gems[56] = gems[57] = gems[59] = 0;
		gems[58] = 2;
		// After the swap, 56, 57 and 58 hold 0 and clear. Columns 1 and 2 drop a row, which brings
		// 41 and 42 down to 49 and 50 beside 51, whose column 3 does not drop because 59 stays.
		gems[41] = gems[42] = gems[51] = 1;
		byte[][] grid = new byte[8][8];
		for (int i = 0; i < 64; ++i) {
			grid[i / 8][i % 8] = gems[i];
		}
		Harness.locked(() -> board.loadBoard(grid));
		swap(58, Engine.KEY_NUM6);
		assertEquals("1", peer.expect("RESULT")[1]);
		String[] cascade = peer.expect("RESULT");
		assertEquals("2", cascade[1]);
		// The server refills row 0 at random, so it may line up a run of its own there (cells 0-7).
		assertEquals("49,50,51", cascade[4].replaceFirst("^([0-7],)+", ""));
	}

	@Test
	public void theOpponentsPlayShowsHereAndPassOrTheTimerHandsTheTurnOn() throws Exception {
		start();
		Harness.key(-7);
		byte[] grid = digits(peer.expect("TURN")[2]);
		Harness.await(() -> board.currentPlayer == peer.id && board.currentState == null);
		MoveFinder finder = new MoveFinder(tilesOf(grid));
		// The peer plays MOVE with the target then the cursor, the same order the client sends.
		peer.send("MOVE\t" + finder.getTarget() + "\t" + finder.getCursor());
		peer.expect("MOVE");
		byte[] moved = swapped(grid, finder.getTarget(), finder.getCursor());
		Harness.await(() -> java.util.Arrays.equals(moved, gems()));
		StringBuilder cells = new StringBuilder();
		// Lists, comma-separated, every cell that stands in a line after the move, for MATCH.
		for (int i = 0; i < 64; ++i) {
			if (line(moved, i)) {
				cells.append(cells.length() > 0 ? "," : "").append(i);
			}
		}
		peer.send("MATCH\t" + cells);
		peer.expect("RESULT");
		Harness.await(() -> (Boolean) field("animating"));
		Harness.await(() -> !(Boolean) field("animating"));
		byte[] shown = gems();
		peer.send("PASS");
		assertArrayEquals(digits(peer.expect("TURN")[2]), shown);
		Harness.await(() -> board.currentState != null && board.currentState.id == 20);
		// Letting the timer run out passes the turn to the peer.
		Harness.locked(() -> BaseScreen.timerEnd = System.currentTimeMillis());
		assertEquals(peer.id, Integer.parseInt(peer.expect("TURN")[1]));
	}

	@Test
	public void aBeatenOrLeavingPlayerEndsTheGameAndCloseGoesBackToTheLobby() throws Exception {
		start();
		Harness.key(-7);
		peer.expect("TURN");
		// END then names the peer in field 1, and its text in field 2 opens the dialog.
		peer.clearEveryCell();
		String[] end = peer.expect("END");
		assertEquals(peer.id, Integer.parseInt(end[1]));
		Harness.await(() -> DialogScreen.getInstance().lines != null && board.currentState == BaseScreen.dialogState);
		assertEquals(end[2], DialogScreen.getInstance().lines.elementAt(0));
		Harness.key(Engine.KEY_NUM5);
		Harness.await(() -> !BaseScreen.started && DialogScreen.getInstance().lines == null);

		start();
		// Closing the peer mid-game also ends it, with the second dialog line naming the player
		// who left.
		peer.close();
		Harness.await(() -> DialogScreen.getInstance().lines != null);
		assertEquals("Rose left", DialogScreen.getInstance().lines.elementAt(1));
	}

	private static byte[] swapped(byte[] gems, int a, int b) {
		byte[] copy = gems.clone();
		copy[a] = gems[b];
		copy[b] = gems[a];
		return copy;
	}

	/** @return Whether the cell's gem stands in a row or column of three. */
	private static boolean line(byte[] gems, int cell) {
		// Step 1 checks the row, where runs must stay on the cell's row, and step 8 the column.
		for (int step = 1; step <= 8; step += 7) {
			int run = 1;
			for (int c = cell - step; c >= 0 && (step == 8 || c / 8 == cell / 8) && gems[c] == gems[cell]; c -= step) {
				++run;
			}
			for (int c = cell + step; c < 64 && (step == 8 || c / 8 == cell / 8) && gems[c] == gems[cell]; c += step) {
				++run;
			}
			if (run >= 3) {
				return true;
			}
		}
		return false;
	}

	static Tile[][] tilesOf(byte[] gems) {
		Tile[][] tiles = new Tile[8][8];
		for (int i = 0; i < 64; ++i) {
			// Positions stay 0, since MoveFinder reads only gemType.
			tiles[i / 8][i % 8] = new Tile(0, 0, gems[i]);
		}
		return tiles;
	}
}
