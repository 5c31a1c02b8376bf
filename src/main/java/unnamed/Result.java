package unnamed;

/**
 * A new gem the server dealt into a cell.
 */
public final class Result {

	public final int cell;
	public final byte gemType;

	/**
	 * Neither the cell nor the gem type is checked here.
	 */
	public Result(int cell, byte gemType) {
		this.cell = cell;
		this.gemType = gemType;
	}
}
