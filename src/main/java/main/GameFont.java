package main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font and its colour.
 */
public final class GameFont {

	private final Font font;
	private final int color;

	GameFont(int style, int size, int color) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		this.color = color;
	}

	/**
	 * Draws a string with its top at y.
	 * @param anchor 0 left at x, 1 right at x, 2 centred on x.
	 */
	public void draw(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		// Any anchor other than 0 or 1 centres.
		g.drawString(s, x, y, Graphics.TOP | (anchor == 0 ? Graphics.LEFT : anchor == 1 ? Graphics.RIGHT : Graphics.HCENTER));
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		draw(g, s, x, y, anchor);
	}

	public int getWidth(String s) {
		return font.stringWidth(s);
	}

	public int getHeight() {
		return font.getHeight();
	}

	/** @return The pieces of s between the separators, empty ones and the last one included. */
	public String[] split(String s, String separator) {
		// "a||b" gives {"a", "", "b"}, a trailing separator adds an empty last piece, and "" gives
		// {""}. The separator must not be empty.
		Vector pieces = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			pieces.addElement(s.substring(start, end));
			start = end + separator.length();
		}
		pieces.addElement(s.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
