package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The play session: the local player and when the last entry was opened, kept in a RecordStore.
 */
public final class Session {

	private static final String STORE = "session";

	static Session instance;

	public long startTime;

	/** The local player. */
	public Player player;

	/** @return The session, read back from the store when one was saved. */
	public static Session getInstance() {
		if (instance == null) {
			instance = new Session();
			// This random name is kept only when no saved record reads back.
			String name = "Player" + (MathUtil.random(900) + 100);
			try {
				// With false, opening fails when nothing was saved, and the catch keeps the
				// defaults.
				RecordStore store = RecordStore.openRecordStore(STORE, false);
				// Record 1 holds the long startTime, then the UTF name, in the order save() writes
				// them.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				instance.startTime = in.readLong();
				name = in.readUTF();
				store.closeRecordStore();
			} catch (Exception e) {
				// Nothing saved yet.
			}
			// Starts with id -1, the empty seat's id.
			instance.player = new Player(-1, name);
		}
		return instance;
	}

	/** Writes the session to the store. */
	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(startTime);
			out.writeUTF(player.getName());
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which a new store numbers 1; later saves overwrite
			// it.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// The session then lasts until the game closes.
		}
	}

	/** Starts the session over and deletes the saved one. */
	public void reset() {
		// Only startTime clears; the player and its name stay in memory.
		startTime = 0;
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
			// Nothing was saved.
		}
	}
}
