/*
 * Keeps a column value as one signed byte in the record, with -128 on file meaning null; convert
 * narrows the parent's integer conversion to the byte range.
 */
package db;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

/** One signed byte; -128 on file is null (Integer.MIN_VALUE in memory), -1 the end-of-data mark. */
public class ByteColumn extends IntegerColumn {
	ByteColumn(Table table, String name) throws SQLException {
		super(table, name, 1);
		type = 1;
	}

	Object read(DataInputStream in) throws IOException {
		int b = in.readByte();
		return b == -128 ? nullValue : valueOf(b);
	}

	Object convert(Object obj) {
		Object v = super.convert(obj);
		if (v == null || isNull(v)) return v;
		int n = ((Integer) v).intValue();
		// -128 is refused as well, since on file it means null; 200 or -128 gives a plain null,
		// which setValue reports as an invalid value.
		return n < -127 || n > 127 ? null : valueOf(n);
	}

	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		out.writeByte(isNull(val) ? -128 : ((Number) val).intValue());
	}

	boolean rowDeleted(int row) {
		try {
			int v = ((Integer) getValue(row)).intValue();
			// Any odd value marks a deleted row, except -1: 3 counts, 2 and -1 do not.
			return v != -1 && (v & 1) != 0;
		}
		catch (SQLException e) {
			throw sneakyThrow(e);
		}
	}

	/** A shared Integer (-128 to 127 are cached). */
	static Integer valueOf(int n) {
		return Integer.valueOf(n);
	}
}
