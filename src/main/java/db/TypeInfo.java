package db;

import java.sql.SQLException;

/** The sixth system table: the SQL type names and their type codes. */
class TypeInfo extends Table {
	TypeInfo(Database db, Transaction tx) throws SQLException {
		super(db.fileName + "$db$TypeInfo", db, tx);
		throw new UnsupportedOperationException("not implemented yet");
	}
}
