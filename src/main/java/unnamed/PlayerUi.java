package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the players' avatars: a sheet of 24-pixel frames, four per look, and the emotion bubble
 * last.
 */
public final class PlayerUi {

	private static SpriteSheet sheet;

	/** A remote player joins the table's display with the second look. */
	public static void attach(Player p) {
		p.look = 1;
	}

	/** Draws the avatar standing at homeX on its row, mirrored by transform and its facing. */
	static void draw(Graphics g, Player p) {
		if (sheet == null) {
			// Loaded on the first draw.
			sheet = SpriteSheet.load("pl", 24, 24);
		}
		// Hit and beaten show frame 2, cheering frame 3; otherwise frames 0 and 1 alternate every
		// 8 ticks.
		int frame = p.animation == 20 || p.animation == 9 ? 2 : p.animation == 10 ? 3 : (p.frameTick >> 3) & 1;
		// Facing away flips the row's transform by Constants.mirror.
		sheet.draw(p.look * 4 + frame, p.homeX, p.y, p.transform ^ (p.facing != 0 ? Constants.mirror : 0), Graphics.HCENTER | Graphics.BOTTOM, g);
		if (p.emotion > 0) {
			// The bubble is frame 8, 12 pixels to the side its transform picks, at the avatar's
			// top.
			sheet.draw(8, p.homeX + (p.bubble == 0 ? 12 : -12), p.y - p.height, p.bubble, Graphics.HCENTER | Graphics.BOTTOM, g);
		}
	}
}
