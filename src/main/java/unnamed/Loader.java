package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Engine;

/**
 * The base of a screen: its soft keys, which it is handed as commands, and its list state.
 */
public abstract class Loader {

	/** The soft keys: left, fire and right. */
	public MenuItem leftMenu;
	public MenuItem centerMenu;
	public MenuItem rightMenu;

	/** The highlighted entry under the selection, 0 for none. */
	public int subSelection;

	public boolean highlightHidden;

	public int rowHeight = DisplayConfig.itemHeight;

	/** The label shown while something loads, if any. */
	static String loading;

	/** Prepares the screen when it is shown. */
	public void onEnter() {
		// Input from before the screen appeared is dropped.
		Engine.reset();
	}

	/**
	 * Handles a soft key's command.
	 * @param id The command's id.
	 * @param key The key that gave it, -1 for a tap.
	 */
	public abstract void handleCommand(int id, int key);

	/** Hands the soft key pressed this frame to handleCommand. */
	public void update() {
		// One command a frame: left soft key first, then fire, then right. key falls back to 11,
		// so the right key is tested again.
		int key = Engine.isKeyDown(10) ? 10 : Engine.isKeyDown(5) ? 5 : 11;
		MenuItem item = key == 10 ? leftMenu : key == 5 ? centerMenu : Engine.isKeyDown(11) ? rightMenu : null;
		if (item != null) {
			handleCommand(item.id, key);
		}
	}

	/** Paints the loading label and the soft-key bar. */
	public void paint(Graphics g) {
		Engine.resetClip(g);
		if (loading != null) {
			Engine.label.draw(g, loading, Engine.centerX, Engine.centerY, 2);
		}
		// The bar is statusBar high at the bottom of the screen.
		int y = Engine.screenHeight - Engine.statusBar;
		g.setColor(0);
		g.fillRect(0, y, Engine.screenWidth, Engine.statusBar);
		if (leftMenu != null) {
			Engine.label.draw(g, leftMenu.label, 2, y + 2, 0);
		}
		if (centerMenu != null) {
			Engine.label.draw(g, centerMenu.label, Engine.centerX, y + 2, 2);
		}
		if (rightMenu != null) {
			Engine.label.draw(g, rightMenu.label, Engine.screenWidth - 2, y + 2, 1);
		}
	}

	/** Ends a loading label. */
	public static void finish() {
		loading = null;
	}
}
