package db;

import java.sql.SQLException;

class IntegerColumn extends Column {
	IntegerColumn(Table table, String name) throws SQLException {
		super(table, name, 4);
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

	static boolean compare(Object a, Object b, int op, boolean nulls) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
