package db;

import java.sql.SQLException;

/** The row number column of an index table. */
class IndexColumn extends IntegerColumn {
	IndexColumn(Table table, String name, int n) throws SQLException {
		super(table, name);
		type = 9;
	}
}
