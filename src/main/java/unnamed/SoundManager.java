package unnamed;

import javax.microedition.media.Player;

/**
 * The sound of the game. The first commit plays none; clear() stops what plays.
 */
public final class SoundManager {

	private static SoundManager instance;

	private Player playing;

	public static SoundManager getInstance() {
		return instance == null ? (instance = new SoundManager()) : instance;
	}

	/** Stops and releases the sound that plays, if any. */
	public void clear() {
		if (playing != null) {
			playing.close();
			playing = null;
		}
	}
}
