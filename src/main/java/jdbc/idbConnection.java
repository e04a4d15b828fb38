package jdbc;

import java.sql.*;
import java.util.*;
import java.util.concurrent.Executor;

/** A JDBC connection to one database, with its transaction. */
public class idbConnection implements java.sql.Connection {
    db.Database database;
    db.Transaction transaction;
    Hashtable results = new Hashtable();	// open results sets by key
    Vector statements = new Vector();
    int lastKey;
    boolean closed;

    /** Opens the database of the URL, shared with the other connections to it. */
    idbConnection(String url, String prpPath) throws SQLException {
	synchronized (idbDriver.class) {
	    database = db.Database.getDatabase(url);
	    boolean made = database == null;
	    if (made) {
		database = new db.Database(url);
		db.Database.addDatabase(database);
	    }
	    try {
		transaction = database.dbOpen(prpPath, null, null);
	    } catch (Throwable e) {
		if (made) db.Database.removeDatabase(database);
		throw e;
	    }
	}
    }

    void checkOpen() throws SQLException {
	if (closed) throw new SQLException("Connection is closed");
    }

    void removeResultsSet(int key) {
	results.remove(new Integer(key));
    }

    public Statement createStatement() throws SQLException {
	checkOpen();
	idbStatement s = new idbStatement(this);
	statements.addElement(s);
	return s;
    }

    /** Results are always scrollable and updatable where they come from one table. */
    public Statement createStatement(int type, int concurrency) throws SQLException {
	return createStatement();
    }

    public synchronized void close() throws SQLException {
	if (closed) return;
	for (Enumeration e = new Vector(results.values()).elements(); e.hasMoreElements();) {
	    ((idbResultsSet) e.nextElement()).close();
	}
	for (Enumeration e = new Vector(statements).elements(); e.hasMoreElements();) {
	    ((idbStatement) e.nextElement()).close();
	}
	closed = true;
	// Ends its transaction as the last close of the database would: work so far is kept.
	transaction.commit(1);
	database.getJournal().removeFromTransactionList(transaction);
	database.close();
    }

    public boolean isClosed() {
	return closed;
    }

    public void commit() throws SQLException {
	checkOpen();
	transaction.commit(1);
    }

    /** Commits a result set's change when auto-commit is on, as a statement would. */
    void autoCommit() throws SQLException {
	if (transaction.commitMode != 0) transaction.commit(1);
    }

    public void rollback() throws SQLException {
	checkOpen();
	database.getJournal().rollback(transaction);
    }

    public boolean getAutoCommit() throws SQLException {
	checkOpen();
	return transaction.commitMode != 0;
    }

    public void setAutoCommit(boolean on) throws SQLException {
	checkOpen();
	// Turning it on commits the work so far.
	if (on && transaction.commitMode == 0) transaction.commit(1);
	transaction.commitMode = on ? 1 : 0;
    }

    public void abort(Executor p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Array createArrayOf(String p0, Object[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Blob createBlob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Clob createClob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public NClob createNClob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLXML createSQLXML() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Statement createStatement(int p0, int p1, int p2) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Struct createStruct(String p0, Object[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getCatalog() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Properties getClientInfo() throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getClientInfo(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getHoldability() throws SQLException { throw idbResultsSet.notImplemented(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getNetworkTimeout() throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getSchema() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getTransactionIsolation() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLWarning getWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isReadOnly() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isValid(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isWrapperFor(Class<?> p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String nativeSQL(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public CallableStatement prepareCall(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException { throw idbResultsSet.notImplemented(); }
    public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void releaseSavepoint(Savepoint p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void rollback(Savepoint p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setCatalog(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setClientInfo(Properties p0) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(String p0, String p1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setHoldability(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setNetworkTimeout(Executor p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setReadOnly(boolean p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Savepoint setSavepoint() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Savepoint setSavepoint(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setSchema(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setTransactionIsolation(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setTypeMap(Map<String, Class<?>> p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public <T> T unwrap(Class<T> p0) throws SQLException { throw idbResultsSet.notImplemented(); }
}
