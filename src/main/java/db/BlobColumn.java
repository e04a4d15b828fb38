package db;

import java.sql.SQLException;

public class BlobColumn extends Column {
	BlobColumn(Table table, String name, int n) throws SQLException {
		super(table, name, 8);
		throw new UnsupportedOperationException("not implemented yet");
	}

	public static final byte STRING_BLOB = 1, BINARY_BLOB = 2, OBJECT_BLOB = 3;

	boolean matches(int row, Object value, int op, boolean nulls) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object convert(Object obj) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public String toString(Object obj) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int hashValue(Object val) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public boolean isNull(Object val) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	static boolean compare(Object a, Object b, int op, boolean nulls) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void removeBlob(long pos) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
