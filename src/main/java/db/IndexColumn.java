package db;

import java.sql.SQLException;

class IndexColumn extends IntegerColumn {
	IndexColumn(Table table, String name, int n) throws SQLException {
		super(table, name);
		throw new UnsupportedOperationException("not implemented yet");
	}
}
