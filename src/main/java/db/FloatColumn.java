/*
 * Narrows DoubleColumn to four-byte floats: read, write and box use float, while conversion and
 * comparison come from DoubleColumn, so values compare as doubles.
 */
package db;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

/** Float values in four bytes; NaN is the null marker. */
class FloatColumn extends DoubleColumn {
	FloatColumn(Table table, String name) throws SQLException {
		super(table, name, 4);
		nullValue = Float.valueOf(Float.NaN);
		type = 7;
	}

	Object read(DataInputStream in) throws IOException {
		return Float.valueOf(in.readFloat());
	}

	Object box(double d) {
		return Float.valueOf((float) d);
	}

	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		out.writeFloat(((Number) val).floatValue());
	}
}
