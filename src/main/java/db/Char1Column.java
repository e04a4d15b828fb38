package db;

import java.sql.SQLException;

/** Text kept one byte a char. */
class Char1Column extends StringColumn {
	Char1Column(Table table, String name, int maxLength) throws SQLException {
		super(table, name, maxLength, 1);
		type = 11;
	}
}
