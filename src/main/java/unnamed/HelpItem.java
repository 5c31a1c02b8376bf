package unnamed;

import main.Engine;

/**
 * An action of the table's menu: shows the help text.
 */
public final class HelpItem implements Runnable {

	public void run() {
		// Labels text 2 is the help text.
		Engine.showAlert(Labels.text[2]);
	}
}
