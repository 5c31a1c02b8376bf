package unnamed;

/**
 * A seat at the table: the player's name, where its avatar stands and walks, and its bars.
 */
public final class Player {

	/** The server's id, -1 for an empty seat. */
	public int id;
	private final String name;

	/** The row's baseline, where the avatar stands and walks to, and its mirroring. */
	public int y;
	public int labelX;
	public int homeX;
	public int targetX;
	public int transform;
	/** The transform of the emotion bubble. */
	public int bubble;
	/**
	 * Lifts the emotion bubble this far above the row's baseline.
	 */
	public int height = 24;

	/** -1 while it attacks. */
	public int state;
	/** 4 while it is hit. */
	public int effect;
	public boolean flag;
	/** Whether its mp bar is full. */
	public boolean active;
	public int frameTick;

	public int hpDisplay;
	public int hpGain;
	public int mpDisplay;
	public int mpGain;
	public int maxBar = 1;
	public int maxBar2 = 1;
	public int lives;
	public int livesFlash;
	/** The hits it took in the last result. */
	public int hitCount;

	/** The avatar's look, frame set, facing and the frames its emotion still shows. */
	int look;
	int animation;
	byte facing;
	int emotion;

	public Player(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Sets the effect and the animation that goes with it. */
	public void applyEffect(int effect) {
		this.effect = effect;
		// Effect 4 plays the hit animation (20); any other effect plays standing (4).
		playAnimation(effect == 4 ? 20 : 4);
	}

	/** @param facing 0 toward the other player, 1 away. */
	public void setFacing(byte facing) {
		this.facing = facing;
	}

	/** Shows the emotion bubble for as many frames times three. */
	public void setEmotion(byte frames) {
		// Example: 5 frames keep the bubble for 15.
		emotion = frames * 3;
	}

	/** @param animation 4 standing, 9 beaten, 10 cheering, 20 hit. */
	public void playAnimation(int animation) {
		this.animation = animation;
		// Restarts the count that picks the standing frames in PlayerUi.
		frameTick = 0;
	}

	/** Walks to x. */
	public void approach(int x, int y) {
		targetX = x;
	}

	/** Clears the game's state: stands at home with empty bars. */
	public void resetState() {
		// id, name, look, position and the bars' maxima are kept; only the game's state clears.
		state = effect = emotion = 0;
		flag = active = false;
		hpDisplay = hpGain = mpDisplay = mpGain = lives = livesFlash = hitCount = 0;
		// Only the target moves, so the avatar walks home rather than jumping there.
		targetX = homeX;
	}
}
