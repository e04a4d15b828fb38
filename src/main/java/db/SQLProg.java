package db;

import java.sql.SQLException;
import java.util.Vector;

/** One SQL statement, parsed and run. */
public class SQLProg {
	Database database;
	Transaction transaction;
	matchedTokens tokens;
	Table resultTable;
	int rowsRead;
	boolean noWhere, alwaysTrue;

	public SQLProg(Database db, String sql, boolean prepared, Transaction tx) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	SQLProg(Database db, matchedTokens tokens, Transaction tx) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public void execute() throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void run(Vector tables, Vector aliases, int[] rowPos) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public void setParam(int i, Object value) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
