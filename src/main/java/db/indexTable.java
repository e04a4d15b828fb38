package db;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/** An index over columns of a base table. */
class indexTable extends Table {
	Table base;
	Vector indexColumns;

	indexTable(Table base, Vector colNames, String name, boolean unique, Transaction tx) throws SQLException {
		super(name, base.database, tx);
		throw new UnsupportedOperationException("not implemented yet");
	}

	indexTable(IdbVector row, Table cols, Integer id, Hashtable rowHash) {
		super(row, cols, id, rowHash);
		throw new UnsupportedOperationException("not implemented yet");
	}

	void activate(Transaction tx) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void bind(Table indexes, Table cols, Table tables) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int[] lookup(Vector values, boolean exact) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void use(int pos) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int getFieldPosition(int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int getFieldLength(int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void addEntry(int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void removeEntry(int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	boolean hasColumns(Vector cols) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
