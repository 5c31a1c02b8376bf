/*
 * Shows a centred popup of Command rows, steered by keys or taps. show() sizes and places the box
 * from the widest label and sets itself as BaseScreen.dialogOpen. update() moves the selection or
 * runs a row's command, clearing dialogOpen whenever the list closes, and paint() draws from
 * show()'s layout, so both need show() to have run first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Engine;

/**
 * A popup list of commands over a table.
 */
public final class MenuScreen {

	private static MenuScreen instance;

	private Vector items;
	private int selected;
	private int x;
	private int y;
	private int width;

	public static MenuScreen getInstance() {
		return instance == null ? (instance = new MenuScreen()) : instance;
	}

	/** Opens the list with a row selected. */
	public void show(Vector items, int selected) {
		this.items = items;
		this.selected = selected;
		width = 0;
		for (int i = 0; i < items.size(); ++i) {
			width = Math.max(width, Engine.dialogFont.getWidth(((Command) items.elementAt(i)).label));
		}
		// A label 50 wide with padding 3 makes a box 62 wide.
		width += DisplayConfig.padding * 4;
		x = (Engine.screenWidth - width) / 2;
		y = (Engine.screenHeight - Engine.statusBar - items.size() * DisplayConfig.itemHeight) / 2;
		BaseScreen.dialogOpen = this;
	}

	/** Keys 2 and 8 move, fire or the left soft key runs the row, the right soft key closes; a tap runs the row it hits. */
	void update() {
		int count = items.size();
		if (Engine.isKeyDown(2)) {
			// Adding count keeps the result non-negative: from row 0 of 4 it wraps to row 3.
			selected = (selected + count - 1) % count;
		} else if (Engine.isKeyDown(8)) {
			selected = (selected + 1) % count;
		} else if (Engine.isKeyDown(11)) {
			BaseScreen.dialogOpen = null;
		} else if (Engine.pointerPressed) {
			Engine.pointerPressed = false;
			// Any tap closes the list; only one inside the box runs a row.
			BaseScreen.dialogOpen = null;
			if (Engine.hitTest(x, y, width, count * DisplayConfig.itemHeight)) {
				// With y at 100 and rows 20 high, a tap at 145 picks row 2.
				selected = (Engine.pointerY - y) / DisplayConfig.itemHeight;
				((Command) items.elementAt(selected)).run(selected);
			}
		} else if (Engine.isKeyDown(5) || Engine.isKeyDown(10)) {
			BaseScreen.dialogOpen = null;
			((Command) items.elementAt(selected)).run(selected);
		}
	}

	void paint(Graphics g) {
		int padding = DisplayConfig.padding;
		Metrics.drawBox(g, x - padding, y - padding, width + padding * 2, items.size() * DisplayConfig.itemHeight + padding * 2);
		Engine.highlight.draw(g, x, y + selected * DisplayConfig.itemHeight, width, DisplayConfig.itemHeight);
		for (int i = 0; i < items.size(); ++i) {
			Engine.dialogFont.draw(g, ((Command) items.elementAt(i)).label, x + width / 2, y + i * DisplayConfig.itemHeight + 2, 2);
		}
	}
}
