package main;

import javax.microedition.lcdui.Graphics;

/**
 * The bar behind the selected row of a list.
 */
public final class Highlight {

	public void draw(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x4f7f2f);
		// Corners rounded with a 6-pixel arc.
		g.fillRoundRect(x, y, width, height, 6, 6);
	}
}
