/*
 * Stores text as a four-byte char count followed by a fixed slot of maxLength chars, so every
 * value takes the same record space. read and writeValue are mirror images: a count of -1 marks
 * null, which reads back as Database.nullString, and unused chars are zero-filled. Comparison goes
 * through the static compare, which treats both Java null and nullString as null.
 */
package db;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Text of at most maxLength chars, stored as a char count (-1 for null) and the chars, two bytes
 * each (one for Char1Column). The null is the identity Database.nullString.
 */
class StringColumn extends Column {
	StringColumn(Table table, String name, int maxLength) throws SQLException {
		this(table, name, maxLength, 2);
	}

	StringColumn(Table table, String name, int maxLength, int width) throws SQLException {
		// Record width is the four-byte count plus the char slot: maxLength 10 at width 2 takes 4
		// + 20 = 24 bytes.
		super(table, name, 4 + width * maxLength);
		this.maxLength = maxLength;
		this.width = width;
		nullValue = Database.nullString;
		type = 3;
	}

	int maxLength, width;

	Object read(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return Database.nullString;
		char[] c = new char[Math.min(n, maxLength)];
		// The 0xff mask keeps bytes from 128 to 255 from sign-extending into high chars.
		for (int i = 0; i < c.length; i++) c[i] = width == 2 ? in.readChar() : (char) (in.readByte() & 0xff);
		return new String(c);
	}

	boolean compareTo(Object a, Object b, int op, boolean nulls) throws SQLException {
		return compare(a, b, op, nulls);
	}

	/** Too long a string cannot be stored: null. */
	Object convert(Object obj) {
		if (isNull(obj)) return nullValue;
		String s = obj.toString();
		return s.length() > maxLength ? null : s;
	}

	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		String s = (String) val;
		int n = isNull(s) ? 0 : s.length();
		out.writeInt(isNull(s) ? -1 : n);
		for (int i = 0; i < n; i++) {
			if (width == 2) out.writeShort(s.charAt(i));
			else out.writeByte(s.charAt(i));
		}
		// Pads the slot to its full size: "ab" with maxLength 5 and width 2 writes 4 char bytes,
		// then 6 zero bytes.
		for (int i = n * width; i < maxLength * width; i++) out.writeByte(0);
	}

	public boolean isNull(Object val) {
		return isNullString(val);
	}

	static boolean compare(Object a, Object b, int op, boolean nulls) throws SQLException {
		boolean na = isNullString(a), nb = isNullString(b);
		// When either side is null, 0 is passed as the order, and test decides from na, nb and
		// nulls.
		return test(na, nb, na || nb ? 0 : a.toString().compareTo(b.toString()), op, nulls);
	}

	static boolean isNullString(Object s) {
		return s == null || s == Database.nullString;
	}
}
