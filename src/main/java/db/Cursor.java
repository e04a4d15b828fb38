package db;

import java.sql.SQLException;

/** Steps the rows of one table of a query; its current row is rowPos[i]. */
class Cursor {
	Table table;
	String alias;
	indexTable index;
	int lo, hi, pos;

	Cursor(Table table, int[] rowPos, int i) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int next() throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int state() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void setRow(int r) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int assign(int n, int[] order) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void addCondition(Column col, Object value, int op, Column other, Search search) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void clearMatch() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	boolean isOuter() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void markOuter() {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
