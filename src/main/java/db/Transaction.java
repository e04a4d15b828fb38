package db;

import java.sql.SQLException;
import java.util.Vector;

/** A unit of work on one database: its journal records, table locks and commit mode. */
public class Transaction {
	Database database;
	long ID;
	int commitMode;
	boolean journaled;
	Vector deletedColumns = new Vector(), blobValues = new Vector();

	public Transaction(Database db) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public void commit(int mode) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int getSqlID() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void finish(boolean rollback) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void setLogging(boolean on) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	boolean isLocking() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	int lockCount() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	boolean waitsFor(Transaction tx) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void setWaitingFor(Transaction tx) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void addLock(Table table) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
