package unnamed;

/**
 * A cell of the board, or a particle or popup of the table.
 */
public final class Tile {

	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int extra;
	public int angle;
	public int velocity;
	public int timer;
	public int value;
	public int speed;
	public int kind;
	public short gemType;
	/** 1 while a cell slides to its target. */
	public byte state;
	public boolean falling;
	public boolean marked;

	public Tile() {
	}

	public Tile(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** A cell at (x, y), which is its target. */
	public Tile(int x, int y, int gemType) {
		// Its target equals its position, so a new cell starts at rest.
		this(x, y);
		targetX = x;
		targetY = y;
		// Narrowed to short, so a gem type must fit in one.
		this.gemType = (short) gemType;
	}
}
