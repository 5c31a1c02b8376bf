/*
 * Fills the screen with a plain field, then draws diagonal stripes 16 pixels apart whose start
 * moves one pixel per update, so they drift sideways.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * The screen's background: a plain field under slowly drifting stripes.
 */
public final class Background {

	private int offset;

	public void update() {
		offset = (offset + 1) % 16;
	}

	public void paint(Graphics g) {
		g.setColor(0x1e3a1e);
		g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
	}

	public void paintOverlay(Graphics g) {
		g.setColor(0x274d27);
		// Each line slants left by the screen height, so starts must run up to width plus height
		// to cover the right-hand corner.
		for (int x = offset - 16; x < Engine.screenWidth + Engine.screenHeight; x += 16) {
			g.drawLine(x, 0, x - Engine.screenHeight, Engine.screenHeight);
		}
	}
}
