package db;

import java.sql.SQLException;
import java.util.Vector;

/** A unit of work on one database: its journal records, table locks and commit mode. */
public class Transaction {
	Database database;
	Journal journal;
	long ID;
	// 1: auto-commit, the statement's runner commits after it; 0: the user commits
	public int commitMode = 1;
	int sqlCount;
	boolean journaled, logging = true;
	Vector deletedColumns = new Vector(), blobValues = new Vector();
	Vector locks = new Vector();	// tables locked, each once
	volatile Transaction waitingFor;

	public Transaction(Database db) {
		database = db;
		journal = db.journal;
		ID = journal.allocateTransactionId();
		journal.addTransaction(this);
	}

	/** Always commits all work so far; mode is only the status in the journal's end record. */
	public void commit(int mode) throws SQLException {
		if (journaled) {
			journal.writeRecord(this, Journal.TRANSACTION_END, mode, null, null, null);
			journaled = false;
			journal.updateActiveCount(-1);
		}
		// blobs deleted in this transaction are freed only now
		for (int i = 0; i < deletedColumns.size(); i++)
			((BlobColumn) deletedColumns.elementAt(i)).removeBlob(((Long) blobValues.elementAt(i)).longValue());
		Vector dirty = new Vector();	// only written tables: a read-only file takes no header
		for (int i = 0; i < locks.size(); i++)
			if (((Table) locks.elementAt(i)).dirty) dirty.addElement(locks.elementAt(i));
		if (database.tables != null) database.flushTables(dirty, this);
		finish(false);
	}

	/** A fresh number for each statement of this transaction, from 1. */
	int getSqlID() {
		return ++sqlCount;
	}

	/** Ends the work: frees the locks, fires the triggers and takes a new ID. */
	void finish(boolean rollback) {
		deletedColumns.removeAllElements();
		blobValues.removeAllElements();
		long id = ID;
		Vector v = locks;
		locks = new Vector();
		for (int i = 0; i < v.size(); i++) {
			Table t = (Table) v.elementAt(i);
			while (t.transaction == this && t.lockCount > 0) t.unlock();
			if (rollback) t.fireRollback(id);
			else t.fireCommit(id);
		}
		logging = true;
		waitingFor = null;
		ID = journal.allocateTransactionId();
	}

	void setLogging(boolean on) {
		logging = on;
	}

	/** The system transaction takes no locks. */
	boolean isLocking() {
		return this != database.systemTransaction;
	}

	int lockCount() {
		return locks.size();
	}

	/** True if this waits for tx, directly or through the transactions it waits for. */
	boolean waitsFor(Transaction tx) {
		int n = 0;
		for (Transaction w = waitingFor; w != null && n++ < 1000; w = w.waitingFor)
			if (w == tx) return true;
		return false;
	}

	void setWaitingFor(Transaction tx) {
		waitingFor = tx;
	}

	void addLock(Table table) {
		if (!locks.contains(table)) locks.addElement(table);
	}

	public String toString() {
		StringBuffer b = new StringBuffer("Transaction " + ID + " locks:");
		for (int i = 0; i < locks.size(); i++) b.append(' ').append(((Table) locks.elementAt(i)).tableName);
		return b.toString();
	}
}
