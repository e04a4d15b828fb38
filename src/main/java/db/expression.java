package db;

import java.sql.SQLException;
import java.util.Vector;

/** An expression of a query: a column, a constant or parameter, or a computation. */
class expression {
	int kind;        // 1 string
	int precision;   // type code: 2 int, 7 float, 8 double, 10 blob, else long
	int category;    // 1 column, 2 constant or parameter, 3+ computed
	boolean isNull;
	int tableIndex;

	expression(matchedTokens tokens, Vector tables, Vector aliases) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	expression(matchedTokens tokens, Vector tables, Vector aliases, expression other) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	expression(Column column, String alias) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	expression(Database database, Object value) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Column column() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	String getTableName() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object evaluate(int[] rowPos) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int level() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void replaceWith(expression e) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
