/*
 * Stores four-byte ints with Integer.MIN_VALUE as null, and optionally hands out auto-increment
 * values from nextValue. convert either issues the next value or parses the input, raising
 * nextValue above each accepted number through adjust. The header keeps the auto-increment flag
 * and nextValue after the type. compare works on longs, so it also treats Long.MIN_VALUE as null.
 */
package db;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/** Integer values; Integer.MIN_VALUE is the null marker. Auto-increment starts at 1000. */
class IntegerColumn extends Column {
	boolean autoIncrement;
	int nextValue = 1000;

	IntegerColumn(Table table, String name) throws SQLException {
		this(table, name, 4);
	}

	IntegerColumn(Table table, String name, int len) throws SQLException {
		super(table, name, len);
		nullValue = Integer.valueOf(Integer.MIN_VALUE);
		type = 2;
	}

	Object read(DataInputStream in) throws IOException {
		return Integer.valueOf(in.readInt());
	}

	boolean compareTo(Object a, Object b, int op, boolean nulls) throws SQLException {
		return compare(a, b, op, nulls);
	}

	/** Compares as longs; an int or long null marker is a null. */
	static boolean compare(Object a, Object b, int op, boolean nulls) throws SQLException {
		boolean na = isNullNumber(a), nb = isNullNumber(b);
		return test(na, nb, na || nb ? 0 : Long.compare(((Number) a).longValue(), ((Number) b).longValue()), op, nulls);
	}

	static boolean isNullNumber(Object v) {
		if (v == null) return true;
		long n = ((Number) v).longValue();
		return n == Integer.MIN_VALUE || n == Long.MIN_VALUE;
	}

	/** Auto-increment takes the next value unless table.noAutoInc or loading is set. */
	Object convert(Object obj) {
		// While noAutoInc or loading is set, a given value is kept and only raises the counter:
		// loading 1500 makes the next value 1501.
		if (autoIncrement && !table.noAutoInc && !table.loading) return Integer.valueOf(nextValue++);
		long n;
		if (obj == null || obj == Database.nullString || obj instanceof Number && isNullNumber(obj)) return nullValue;
		if (obj instanceof Number) n = ((Number) obj).longValue();
		else if (obj instanceof String) {
			String s = ((String) obj).trim();
			if (s.length() == 0) return nullValue;
			try {
				n = Long.parseLong(s);
			}
			catch (NumberFormatException e) {
				return null;
			}
		}
		else return null;
		// Values outside the int range are rejected. The null marker itself is also rejected,
		// since the text "-2147483648" would otherwise be stored as null.
		if (n <= Integer.MIN_VALUE || n > Integer.MAX_VALUE) return null;
		adjust((int) n);
		return Integer.valueOf((int) n);
	}

	void adjust(int n) {
		// Only ever raises the counter, so lower or repeated values leave it alone.
		if (n >= nextValue) nextValue = n + 1;
	}

	void adjustNext(Object val) {
		if (autoIncrement && !isNull(val)) adjust(((Number) val).intValue());
	}

	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		out.writeInt(((Number) val).intValue());
	}

	public boolean isNull(Object val) {
		return isNullNumber(val);
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	void readHeader(RandomAccessFile file) throws IOException {
		super.readHeader(file);
		autoIncrement = file.readBoolean();
		nextValue = file.readInt();
		// hasIdentity is not stored; it is derived from the flag on reading.
		if (autoIncrement) hasIdentity = true;
	}

	void writeHeader(RandomAccessFile file) throws IOException {
		super.writeHeader(file);
		file.writeBoolean(autoIncrement);
		file.writeInt(nextValue);
	}

	void setFlagProperty(int id, boolean on) {
		if (id == 5) autoIncrement = hasIdentity = on;
		else super.setFlagProperty(id, on);
	}

	/** 7 the next auto-increment value: the given one, or one above the largest live value. */
	void setParameter(int id, Object param) {
		if (id != 7) {
			super.setParameter(id, param);
			return;
		}
		if (param == null) {
			// Restarts at 1000 and raises the counter above each live value: live values 5 and
			// 1200 give 1201.
			nextValue = 1000;
			try {
				for (int r = 1; r <= table.rowCount; r++)
					if (!table.rowDeleted(r)) adjust(((Number) getValue(r)).intValue());
			}
			catch (SQLException e) {
				// On a read error the scan stops, keeping the counter reached so far.
				System.out.println(e.toString());
			}
		}
		else nextValue = ((Number) param).intValue();
	}
}
