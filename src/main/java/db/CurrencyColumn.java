package db;

import java.sql.SQLException;

class CurrencyColumn extends LongColumn {
	CurrencyColumn(Table table, String name, char symbol, int decimals) throws SQLException {
		super(table, name);
		throw new UnsupportedOperationException("not implemented yet");
	}
}
