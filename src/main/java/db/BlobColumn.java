package db;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A byte[] whose first byte is its kind, kept as length and bytes in <table>$<column>.blb; the record
 * holds their position (-1: null, the empty array).
 */
public class BlobColumn extends Column {
	BlobColumn(Table table, String name, int n) throws SQLException {
		super(table, name, 8);
		nullValue = new byte[0];
		type = 10;
	}

	public static final byte STRING_BLOB = 1, BINARY_BLOB = 2, OBJECT_BLOB = 3;
	RandomAccessFile blobFile;

	File file() {
		return new File(table.dbPath, table.tableName + "$" + name + ".blb");
	}

	RandomAccessFile blobs() throws IOException {
		if (blobFile == null) blobFile = new RandomAccessFile(file(), database.readOnly ? "r" : "rw");
		return blobFile;
	}

	Object read(DataInputStream in) throws IOException {
		long pos = in.readLong();
		if (pos < 0) return nullValue;
		RandomAccessFile f = blobs();
		synchronized (f) {
			f.seek(pos);
			byte[] b = new byte[Math.abs(f.readInt())];
			f.readFully(b);
			return b;
		}
	}

	boolean compareTo(Object a, Object b, int op, boolean nulls) throws SQLException {
		return compare(a, b, op, nulls);
	}

	static boolean compare(Object a, Object b, int op, boolean nulls) throws SQLException {
		byte[] x = bytes(a), y = bytes(b);
		boolean na = x == null || x.length == 0, nb = y == null || y.length == 0;
		return test(na, nb, na || nb ? 0 : Arrays.compare(x, y), op, nulls);
	}

	/** A String as a String blob, a byte[] as it is, else null. */
	static byte[] bytes(Object o) {
		if (o instanceof byte[]) return (byte[]) o;
		if (!(o instanceof String) || o == Database.nullString) return null;
		String s = (String) o;
		byte[] b = new byte[1 + 2 * s.length()];
		b[0] = STRING_BLOB;
		for (int i = 0; i < s.length(); i++) {
			b[1 + 2 * i] = (byte) (s.charAt(i) >> 8);
			b[2 + 2 * i] = (byte) s.charAt(i);
		}
		return b;
	}

	/** Strings become String blobs, other Serializable objects Object blobs. */
	Object convert(Object obj) {
		if (obj == null) return nullValue;
		byte[] b = bytes(obj);
		if (b != null) return b.length == 0 ? nullValue : b;
		if (obj == Database.nullString) return nullValue;
		if (!(obj instanceof Serializable)) return null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(OBJECT_BLOB);
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			oo.close();
			return bo.toByteArray();
		}
		catch (IOException e) {
			return null;
		}
	}

	/** A String blob as its text, others as hex digits after the kind byte. */
	public String toString(Object obj) {
		byte[] b = (byte[]) obj;
		if (isNull(b)) return "NULL";
		StringBuffer s = new StringBuffer();
		for (int i = 1; i < b.length; i++) {
			if (b[0] == STRING_BLOB) {
				if (i + 1 < b.length) s.append((char) ((b[i] & 0xff) << 8 | b[++i] & 0xff));
			}
			else s.append(Character.forDigit(b[i] >> 4 & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
		}
		return s.toString();
	}

	/** Appends the bytes to the blob file and journals the insert. */
	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		byte[] b = (byte[]) val;
		long pos = -1;
		if (b.length > 0 && table.raf != null) {
			try {
				RandomAccessFile f = blobs();
				synchronized (f) {
					pos = f.length();
					f.seek(pos);
					f.writeInt(b.length);
					f.write(b);
				}
			}
			catch (IOException e) {
				throw sneakyThrow(new SQLException("IO problem writing blob: " + e.toString()));
			}
			if (tx != null && table.tableType != Table.TEMP_TABLE)
				table.journal.writeRecord(tx, Journal.INSERT_BLOB, 0, table, this, new Long(pos));
		}
		out.writeLong(pos);
	}

	/** Journals the removal (done at commit), or removes the bytes now without a journal. */
	void onDelete(RandomAccessFile file, int row, Transaction tx) throws SQLException {
		if (table.raf == null) return;
		long pos;
		table.seekRow(row, offset);
		try {
			pos = table.rowData.readLong();
		}
		catch (IOException e) {
			throw new SQLException("IO problem: " + e.toString());
		}
		finally {
			table.signalCache();
		}
		if (pos < 0) return;
		if (tx != null && table.journal.journalLevel > 0 && table.tableType != Table.TEMP_TABLE)
			table.journal.writeRecord(tx, Journal.DELETE_BLOB, 0, table, this, new Long(pos));
		else removeBlob(pos);
	}

	public boolean isNull(Object val) {
		return val == null || val == Database.nullString || val instanceof byte[] && ((byte[]) val).length == 0;
	}

	/** Marks the bytes at pos free (their length negative); removing twice does no harm. */
	void removeBlob(long pos) {
		try {
			RandomAccessFile f = blobs();
			synchronized (f) {
				f.seek(pos);
				int n = f.readInt();
				if (n > 0) {
					f.seek(pos);
					f.writeInt(-n);
				}
			}
		}
		catch (IOException e) {
			throw sneakyThrow(new SQLException("IO problem removing blob: " + e.toString()));
		}
	}

	void close() {
		try {
			if (blobFile != null) blobFile.close();
		}
		catch (IOException e) {
		}
		blobFile = null;
	}

	void drop() {
		close();
		file().delete();
	}
}
