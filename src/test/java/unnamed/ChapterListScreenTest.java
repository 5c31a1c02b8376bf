/*
 * Drives ChapterListScreen through Harness with keys, taps and drags, and reads its fields by name
 * through Harness.get. The tests check the parsed chapter data, browsing with wrap and expansion,
 * drag and flick scrolling with the spring back at the end, and tap selection. They also check
 * opening an entry into GardenBoard and coming back, loading the next chapter file, and back's
 * reset, which deletes the saved session. tapRow() waits for the scrolling to settle so that each
 * tap hits the row that is drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.get;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import main.Engine;
import main.GameMidlet;

public class ChapterListScreenTest {

	private ChapterListScreen list;

	private boolean expanded() throws Exception {
		return (Boolean) get(list, "expanded");
	}

	private int scrollY() throws Exception {
		return (Integer) get(ChapterListScreen.class, "scrollY");
	}

	/** Taps the middle of a row of the list once its scrolling has settled. */
	private void tapRow(int row) throws Exception {
		Harness.await(() -> {
			try {
				return scrollY() == (Integer) get(ChapterListScreen.class, "viewOffset");
			} catch (Exception e) {
				return false;
			}
		});
		// Taps 40 pixels into the view, at the row's middle less the scroll: with viewY 50, rows
		// 30 high and no scroll, row 2 lands at y 125.
		Harness.tap((Integer) get(ChapterListScreen.class, "viewX") + 40,
				(Integer) get(ChapterListScreen.class, "viewY") + row * list.rowHeight + list.rowHeight / 2 - scrollY());
	}

	@Test
	public void startShowsTheFirstChapterFilesTitles() throws Exception {
		Harness.start();
		assertSame(ChapterListScreen.getInstance(), Harness.firstScreen);
		String[][] chapters = Harness.firstTable;
		assertEquals(4, chapters.length);
		assertEquals("Spring", chapters[0][0]);
		assertEquals("Winter", chapters[3][0]);
	}

	@Test
	public void parserKeepsTitleAndEntriesAndDropsTheNumbersLastCharacter() throws Exception {
		list = Harness.list();
		// "Summer" and four entries: five labels, four values and numbers.
		assertEquals(5, GameMidlet.labels[0][1].length);
		assertEquals("Roses", GameMidlet.labels[0][1][1]);
		assertEquals("rose", GameMidlet.values[0][1][0]);
		assertEquals(4, GameMidlet.numbers[0][1].length);
		assertEquals(70, GameMidlet.numbers[0][1][3]);
	}

	@Test
	public void keysBrowseAndWrapAndTheViewFollows() throws Exception {
		list = Harness.list();
		// From the first of four chapters, key 2 wraps to the last.
		Harness.key(Engine.KEY_NUM2);
		assertEquals(3, list.selectedIndex);
		Harness.key(Engine.KEY_NUM8);
		assertEquals(0, list.selectedIndex);
		Harness.key(Engine.KEY_NUM8);
		// Key -6 expands Summer, the selected chapter, with one of its four entries selected.
		Harness.key(-6);
		assertTrue(expanded());
		assertEquals(1, list.selectedIndex);
		int sub = list.subSelection;
		assertTrue(sub >= 1 && sub <= 4);
		for (int i = sub; i < 4; ++i) {
			Harness.key(Engine.KEY_NUM8);
		}
		assertEquals(4, list.subSelection);
		Harness.await(() -> {
			try {
				return scrollY() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		// Past the last entry the chapter collapses and the entry selection returns to 0.
		Harness.key(Engine.KEY_NUM8);
		assertFalse(expanded());
		assertEquals(0, list.subSelection);
	}

	@Test
	public void dragScrollsAndAFlickFlingsPastTheEndAndSpringsBack() throws Exception {
		list = Harness.list();
		Harness.key(Engine.KEY_NUM8);
		Harness.key(-6);
		Harness.locked(() -> list.subSelection = 0);
		int max = (Integer) get(ChapterListScreen.class, "maxScroll");
		assertTrue(max > 0);
		Harness.locked(() -> list.resetLayout());
		// Dragged past the end, the list moves at half the pointer's distance and springs back.
		Harness.drag(100, 200, 100, 40, 5);
		Harness.await(() -> {
			try {
				return scrollY() == max;
			} catch (Exception e) {
				return false;
			}
		});
		Harness.locked(() -> list.resetLayout());
		// A flick: the press is sampled, then the pointer jumps 100 pixels up and lets go.
		int[] highest = new int[1];
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(100, 200);
		Harness.frames(4);
		// Aligning on the tick count puts the drag at the same point of the three-tick cycle on
		// every run.
		Harness.await(() -> Engine.tickCount % 3 == 1);
		display.pointerDragged(100, 100);
		Harness.frames(1);
		display.pointerReleased(100, 100);
		for (int i = 0; i < 30; ++i) {
			Harness.frames(1);
			highest[0] = Math.max(highest[0], scrollY());
		}
		// The fling overshoots maxScroll and springs back to it within the 30 frames.
		assertTrue(highest[0] > max);
		assertEquals(max, scrollY());
	}

	@Test
	public void tapsExpandAChapterAndSelectAnotherBelowOrAboveIt() throws Exception {
		list = Harness.list();
		tapRow(1);
		assertTrue(expanded());
		assertEquals(1, list.selectedIndex);
		// Summer's four entries push Autumn down to row 6, which shows with the last entry.
		while (list.subSelection < 4) {
			Harness.key(Engine.KEY_NUM8);
		}
		tapRow(6);
		assertFalse(expanded());
		assertEquals(2, list.selectedIndex);
		tapRow(2);
		while (list.subSelection > 1) {
			Harness.key(Engine.KEY_NUM2);
		}
		// Row 0 is Spring, above the expanded Autumn; tapping it collapses Autumn.
		tapRow(0);
		assertFalse(expanded());
		assertEquals(0, list.selectedIndex);
	}

	@Test
	public void openingAnEntrySavesTheSessionAndOpensTheTableWhoseExitComesBack() throws Exception {
		list = Harness.list();
		Harness.key(-6);
		// The first -6 expands Spring, and the second opens its selected entry on the table.
		Harness.key(-6);
		assertSame(GardenBoard.getInstance(), Engine.screen);
		assertEquals(Strings.MSG_OPENED, get(Engine.class, "message"));
		long saved = Session.getInstance().startTime;
		assertTrue(saved > 0);
		// Dropping the singleton makes getInstance() read the start time back from the store.
		Session.instance = null;
		assertEquals(saved, Session.getInstance().startTime);
		// The soft key, key 2 and fire pick the table menu's exit, which returns to the list.
		Harness.key(-6);
		Harness.key(Engine.KEY_NUM2);
		Harness.key(Engine.KEY_NUM5);
		assertSame(list, Engine.screen);
	}

	@Test
	public void extraLoadsTheNextFileSkipsAMissingOneThenStartsOver() throws Exception {
		list = Harness.list();
		// Winter, the last of four chapters, is open; the next file has three.
		Harness.key(Engine.KEY_NUM2);
		Harness.key(-6);
		// Command 1 runs the extra action, which loads the next chapter file and resets the list
		// to its first chapter, collapsed.
		Harness.locked(() -> list.handleCommand(1, -1));
		assertEquals("Pond", GameMidlet.labels[0][0][0]);
		assertFalse(expanded());
		assertEquals(0, list.selectedIndex);
		assertNull(get(Engine.class, "alert"));
		// With no further file, fire shows MSG_DONE and keeps Pond's chapters.
		Harness.key(Engine.KEY_NUM5);
		assertEquals(Strings.MSG_DONE, get(Engine.class, "alert"));
		assertEquals("Pond", GameMidlet.labels[0][0][0]);
		Harness.key(Engine.KEY_NUM5);
		Harness.key(Engine.KEY_NUM5);
		assertEquals("Spring", GameMidlet.labels[0][0][0]);
	}

	@Test
	public void backCollapsesSelectsTheFirstAndDeletesTheSavedSession() throws Exception {
		list = Harness.list();
		// Saving first makes a store exist for back to delete.
		Session.getInstance().save();
		Harness.key(Engine.KEY_NUM8);
		Harness.key(Engine.KEY_NUM8);
		Harness.key(-6);
		Harness.key(-7);
		assertFalse(expanded());
		assertEquals(0, list.selectedIndex);
		assertEquals(0, list.subSelection);
		assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
	}
}
