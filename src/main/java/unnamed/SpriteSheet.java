/*
 * Cuts frames from one image whose frames sit side by side in a single row, each frameWidth by
 * frameHeight, and draws one of them with a transform and an anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of equal frames side by side.
 */
public final class SpriteSheet {

	private final Image image;
	private final int frameWidth;
	private final int frameHeight;

	private SpriteSheet(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	public static SpriteSheet load(String name, int frameWidth, int frameHeight) {
		return new SpriteSheet(Resources.loadImage(name), frameWidth, frameHeight);
	}

	public void draw(int frame, int x, int y, int transform, int anchor, Graphics g) {
		// Frame 3 of a sheet with 24-wide frames starts at x 72.
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, transform, x, y, anchor);
	}
}
