// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

// A store is one file in the app's files dir: an int record count, then each record as an int length and its bytes.
public class RecordStore {
	private final File file;
	private final ArrayList<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file) {
		this.file = file;
	}

	private static File fileOf(String name) {
		return new File(MIDlet.getActivity().getFilesDir(), "rms_" + name);
	}

	/**
	 * Each call reads the file into a new object; MIDP returns the one already open.
	 */
	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		RecordStore rs = new RecordStore(fileOf(name));
		try {
			if (!rs.file.exists()) {
				if (!create)
					throw new RecordStoreNotFoundException(name);
				rs.write();
			}
			DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
			try {
				for (int n = in.readInt(); n > 0; n--) {
					byte[] r = new byte[in.readInt()];
					in.readFully(r);
					rs.records.add(r);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		return rs;
	}

	public static void deleteRecordStore(String name) throws RecordStoreException {
		if (!fileOf(name).delete())
			throw new RecordStoreNotFoundException(name);
	}

	private void write() throws RecordStoreException {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(records.size());
				for (byte[] r : records) {
					out.writeInt(r.length);
					out.write(r);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	public int getNumRecords() {
		return records.size();
	}

	// Record ids start at 1.
	public byte[] getRecord(int id) throws RecordStoreException {
		if (id < 1 || id > records.size())
			throw new InvalidRecordIDException("" + id);
		// An empty record gives an empty array here; MIDP returns null.
		return records.get(id - 1).clone();
	}

	public int addRecord(byte[] data, int off, int len) throws RecordStoreException {
		byte[] r = new byte[len];
		System.arraycopy(data, off, r, 0, len);
		records.add(r);
		write();
		return records.size();
	}

	public void setRecord(int id, byte[] data, int off, int len) throws RecordStoreException {
		if (id < 1 || id > records.size())
			throw new InvalidRecordIDException("" + id);
		byte[] r = new byte[len];
		System.arraycopy(data, off, r, 0, len);
		records.set(id - 1, r);
		write();
	}

	/**
	 * Does nothing, so the store stays usable, unlike MIDP, where calls after closing throw
	 * RecordStoreNotOpenException.
	 */
	public void closeRecordStore() {
	}
}
