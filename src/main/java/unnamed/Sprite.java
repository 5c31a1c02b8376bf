package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image of the ImageBank; status -1 while it is not loaded.
 */
public final class Sprite {

	/**
	 * Starts at -1, so a new Sprite counts as not loaded.
	 */
	public int status = -1;
	public Image image;
}
