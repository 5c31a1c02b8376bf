package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The table's images by id, from 875: gems of 24 and 16 pixels, sparkle, cursors of 24 and 16
 * pixels, life icon, and the two rings; each is loaded on first use.
 */
public final class ImageBank {

	private static final String[] NAMES = {"gem24", "gem16", "sparkle", "cursor24", "cursor16", "life", "ring", "ring2"};
	private static final Sprite[] sprites = new Sprite[NAMES.length];

	public static Sprite get(short id) {
		// Ids 875 to 882 map to slots 0 to 7; other ids throw.
		Sprite sprite = sprites[id - 875];
		if (sprite == null) {
			sprite = sprites[id - 875] = new Sprite();
			sprite.image = Resources.loadImage(NAMES[id - 875]);
			// -1 marks a missing image: draw skips it, and it is not tried again until reload.
			sprite.status = sprite.image == null ? -1 : 0;
		}
		return sprite;
	}

	public static void draw(Graphics g, int id, int x, int y, int anchor) {
		Sprite sprite = get((short) id);
		if (sprite.status != -1) {
			g.drawImage(sprite.image, x, y, anchor);
		}
	}

	/** Loads every image again on its next use. */
	public static void reload() {
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = null;
		}
	}
}
