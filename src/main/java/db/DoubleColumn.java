/*
 * Keeps eight-byte doubles with NaN as the null marker. convert accepts numbers and trimmed
 * numeric text; empty text or nullString give NaN, and unparsable text gives a plain null so the
 * value is rejected. The length-taking constructor and box let a subclass choose its record
 * length, null marker and boxed type while reusing convert and compare.
 */
package db;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

/** Double values; NaN is the null marker. */
class DoubleColumn extends Column {
	DoubleColumn(Table table, String name) throws SQLException {
		this(table, name, 8);
		nullValue = Double.valueOf(Double.NaN);
		type = 8;
	}

	/**
	 * Sets neither nullValue nor type; the caller must set both.
	 */
	DoubleColumn(Table table, String name, int len) throws SQLException {
		super(table, name, len);
	}

	Object read(DataInputStream in) throws IOException {
		return Double.valueOf(in.readDouble());
	}

	/** The value boxed as this type. */
	Object box(double d) {
		return Double.valueOf(d);
	}

	boolean compareTo(Object a, Object b, int op, boolean nulls) throws SQLException {
		return compare(a, b, op, nulls);
	}

	Object convert(Object obj) {
		if (obj == null || obj == Database.nullString) return nullValue;
		// Goes through box, so a subclass narrows the number here.
		if (obj instanceof Number) return box(((Number) obj).doubleValue());
		if (!(obj instanceof String)) return null;
		String s = ((String) obj).trim();
		try {
			return s.length() == 0 ? nullValue : box(Double.parseDouble(s));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		out.writeDouble(((Number) val).doubleValue());
	}

	public boolean isNull(Object val) {
		return isNaN(val);
	}

	static boolean isNaN(Object v) {
		return v == null || Double.isNaN(((Number) v).doubleValue());
	}

	/** Compares as doubles; FloatColumn.compare is this one. */
	static boolean compare(Object a, Object b, int op, boolean nulls) throws SQLException {
		boolean na = isNaN(a), nb = isNaN(b);
		// A NaN on either side is settled by test, so Double.compare only sees real numbers.
		return test(na, nb, na || nb ? 0 : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()), op, nulls);
	}
}
