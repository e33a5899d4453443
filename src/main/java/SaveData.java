/*
 * Keeps the game's progress in a single record of one RMS store. open(true) loads record 1 into a
 * data stream that the read methods consume. open(false) starts an in-memory buffer that the write
 * methods fill, and close stores that buffer as record 1 before closing the store and clearing
 * every field. Fields must be read back in the same order and types they were written in. Write
 * failures are only printed, and on an IOException the readers return false, 0 or "".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Progreso guardado en un RecordStore de RMS, en un solo registro. open(true) lo deja listo para
 * leer los campos en orden; open(false) junta lo escrito y close lo pone en lugar del anterior.
 */
public class SaveData {
	private static final String STORE_NAME = "BoogieRun";

	private static RecordStore store;
	private static DataInputStream input;
	private static ByteArrayOutputStream buffer;
	private static DataOutputStream output;

	public static void open(boolean reading) {
		try {
			// Passing true creates the store if it does not exist yet.
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (!reading) {
				buffer = new ByteArrayOutputStream();
				output = new DataOutputStream(buffer);
			} else if (store.getNumRecords() > 0) {
				// RMS numbers records from 1, so the first record ever added is record 1.
				input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int recordCount() {
		try {
			// A null or closed store lands in the catch and counts as 0 records.
			return store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	public static void close() {
		try {
			// output is set only by open(false), so a reading session writes nothing back.
			if (output != null) {
				byte[] data = buffer.toByteArray();
				// An empty store gets its first record through addRecord, which gives it the id 1
				// that getRecord and setRecord use.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fields are cleared even when storing or closing failed, so the next open starts
		// without leftovers.
		store = null;
		input = null;
		buffer = null;
		output = null;
	}

	public static boolean readBoolean() {
		try {
			return input.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static int readInt() {
		try {
			return input.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String readString() {
		try {
			return input.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void writeBoolean(boolean value) {
		try {
			output.writeBoolean(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeInt(int value) {
		try {
			output.writeInt(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeString(String value) {
		try {
			output.writeUTF(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
