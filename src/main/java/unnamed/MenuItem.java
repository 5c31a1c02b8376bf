package unnamed;

/**
 * A soft key: its label and the id that it hands to the screen.
 */
public class MenuItem {

	public final String label;
	public final int id;

	/**
	 * Both values are kept as given; neither is checked.
	 */
	public MenuItem(String label, int id) {
		this.label = label;
		this.id = id;
	}
}
