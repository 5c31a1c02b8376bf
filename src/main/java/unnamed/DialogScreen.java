package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Engine;

/**
 * The result dialog over a table: a title tab, lines of text and a button for its command.
 */
public final class DialogScreen {

	private static DialogScreen instance;

	public String title;
	public int titleWidth;
	/** The lines, null while the dialog is closed. */
	public Vector lines;
	public int width;
	public int height;
	public int x;
	public int y;
	public Command command;

	public static DialogScreen getInstance() {
		return instance == null ? (instance = new DialogScreen()) : instance;
	}

	public void close() {
		lines = null;
	}

	void paint(Graphics g) {
		if (lines == null) {
			return;
		}
		int row = DisplayConfig.itemHeight;
		// The title tab sits one row above the box and overlaps it by the border width, so the two
		// join.
		Metrics.drawBox(g, x, y - row, titleWidth, row + Metrics.borderWidth);
		Engine.titleFont.draw(g, title, x + titleWidth / 2, y - row + 2, 2);
		Metrics.drawBox(g, x, y, width, height);
		for (int i = 0; i < lines.size(); ++i) {
			Engine.dialogFont.draw(g, (String) lines.elementAt(i), x + width / 2, y + DisplayConfig.padding + i * row, 2);
		}
		// Ten pixels of margin each side of the label; the button sits 5 pixels above the box's
		// bottom.
		int buttonWidth = Engine.label.getWidth(command.label) + 20;
		int buttonY = y + height - Metrics.buttonHeight - 5;
		Metrics.drawBox(g, x + (width - buttonWidth) / 2, buttonY, buttonWidth, Metrics.buttonHeight);
		Engine.label.draw(g, command.label, x + width / 2, buttonY + 3, 2);
	}
}
