package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from a resource folder, keeping each until releaseUnused().
 */
public final class Resources {

	private static String folder = Strings.RESOURCES_MAIN;
	private static final Hashtable images = new Hashtable();

	/** Takes the images from this folder from now on. */
	public static void load(String pack) {
		// Kept images are not dropped, so a name loaded earlier still comes from the old folder.
		folder = pack;
	}

	/** @return The PNG of that name, or null where it is missing. */
	public static Image loadImage(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				// Cached only on success, so a missing image is tried again on every call.
				image = Image.createImage(folder + name + ".png");
				images.put(name, image);
			} catch (IOException e) {
				return null;
			}
		}
		return image;
	}

	/** Drops the kept images; those in use stay with their holders. */
	public static void releaseUnused() {
		images.clear();
	}

	/** Shows a label while something loads. */
	public static void loadLabel(String text) {
		Loader.loading = text;
	}

	public static void finishLoading() {
		Loader.finish();
	}
}
