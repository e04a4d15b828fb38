package db;

import java.sql.SQLException;

class DateColumn extends LongColumn {
	DateColumn(Table table, String name, String format) throws SQLException {
		super(table, name);
		throw new UnsupportedOperationException("not implemented yet");
	}
}
