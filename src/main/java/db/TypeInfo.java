package db;

import java.sql.SQLException;
import java.util.Hashtable;

/** The sixth system table: the SQL type names and their type codes. */
class TypeInfo extends Table {
	// the ten names listed, then synonyms CREATE TABLE also takes
	static final String[] NAMES = {"BYTE", "INT", "CHAR", "LONG", "DATE", "CURRENCY", "FLOAT", "DOUBLE", "BINARY", "CHAR1",
		"INTEGER", "TINYINT", "SMALLINT", "VARCHAR", "BIGINT", "REAL", "BLOB"};
	static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 2, 1, 2, 3, 4, 7, 10};

	TypeInfo(Database db, Transaction tx) throws SQLException {
		super(db.fileName + "$db$TypeInfo", db, tx);
		new StringColumn(this, "TypeName", 16);
		new ByteColumn(this, "TypeCode");
		createFile(tx, false);
		Hashtable h = new Hashtable();
		for (int i = 0; i < 10; i++) {
			h.put("TypeName", NAMES[i]);
			h.put("TypeCode", new Integer(CODES[i]));
			addRow(h, tx);
		}
	}
}
