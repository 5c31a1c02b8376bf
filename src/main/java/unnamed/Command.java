package unnamed;

import main.Engine;

/**
 * A command of a table: a soft key or menu row that runs an action or goes to a screen's
 * handleAction.
 */
public final class Command extends MenuItem {

	private Runnable action;
	private BaseScreen listener;

	public Command(String label, int id) {
		super(label, id);
	}

	public Command(String label, Runnable action) {
		// Action commands all carry id -2; run never passes it to handleAction.
		super(label, -2);
		this.action = action;
	}

	public Command(String label, int id, BaseScreen listener) {
		super(label, id);
		this.listener = listener;
	}

	/** Runs the action, or hands the id to the listener or else to the shown table. */
	void run(int index) {
		if (action != null) {
			action.run();
		} else {
			(listener != null ? listener : (BaseScreen) Engine.screen).handleAction(id, index);
		}
	}
}
