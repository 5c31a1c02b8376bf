package unnamed;

import javax.microedition.media.Player;

/**
 * The game's sound: it holds the sound that plays, if any, and clear() stops and releases it.
 * The table clears it when it lays out its players.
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
			// close() stops and frees the player; null then marks nothing playing, so clear() may
			// repeat.
			playing.close();
			playing = null;
		}
	}
}
