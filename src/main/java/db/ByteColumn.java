package db;

import java.sql.SQLException;

public class ByteColumn extends Column {
	ByteColumn(Table table, String name) throws SQLException {
		super(table, name, 1);
		throw new UnsupportedOperationException("not implemented yet");
	}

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

	boolean rowDeleted(int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	static Integer valueOf(int n) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
