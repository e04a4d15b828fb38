package db;

import java.sql.SQLException;

class Char1Column extends StringColumn {
	Char1Column(Table table, String name, int maxLength) throws SQLException {
		super(table, name, maxLength);
		throw new UnsupportedOperationException("not implemented yet");
	}
}
