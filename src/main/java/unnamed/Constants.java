package unnamed;

/**
 * Shared values.
 */
public final class Constants {

	/** The transform that mirrors an image left to right. */
	public static final int mirror = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
}
