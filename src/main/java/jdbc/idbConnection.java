/*
 * Wraps one db.Database and a db.Transaction opened on it as a JDBC Connection. The constructor
 * looks the database up by URL in a shared registry under the driver's class lock, creating and
 * registering it if absent, then opens a transaction from the properties path. Statements and
 * result sets are tracked so that close can close them first, then commit the transaction, take it
 * off the journal's transaction list and close the database. The transaction's commitMode field is
 * the auto-commit switch, and commit, rollback and autoCommit all act on that one transaction.
 * Most other Connection methods throw the exception that idbResultsSet.notImplemented builds.
 */
package jdbc;

import java.sql.*;
import java.util.*;
import java.util.concurrent.Executor;

/** A JDBC connection to one database, with its transaction. */
public class idbConnection implements java.sql.Connection {
    /**
     * Taken from the Database registry in the constructor, so connections to the same URL share
     * one object. Close calls its close when this connection ends.
     */
    db.Database database;
    /**
     * This connection's own transaction. Its commitMode field holds the auto-commit setting.
     */
    db.Transaction transaction;
    /**
     * Keys are boxed ints, matching the lookup in removeResultsSet. Close closes every value still
     * here.
     */
    Hashtable results = new Hashtable();	// open results sets by key
    /**
     * Filled by createStatement. Close closes each entry after the result sets.
     */
    Vector statements = new Vector();
    int lastKey;
    /**
     * Set by close. After that, checkOpen refuses the calls that guard with it.
     */
    boolean closed;

    /** Opens the database of the URL, shared with the other connections to it. */
    idbConnection(String url, String prpPath) throws SQLException {
	// Locking on the driver class makes the lookup and the registration one step, so two
	// connections opening the same URL at once cannot both create and register a Database.
	synchronized (idbDriver.class) {
	    database = db.Database.getDatabase(url);
	    // Records whether this call registered the database, so a failed open undoes only its own
	    // registration.
	    boolean made = database == null;
	    if (made) {
		database = new db.Database(url);
		db.Database.addDatabase(database);
	    }
	    // Any failure, checked or unchecked, is rethrown after a database registered by this call
	    // is removed. A later connect then starts afresh instead of finding a half-opened
	    // database.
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

    /**
     * Boxing the int matches the Integer keys in results. An absent key leaves the table
     * unchanged.
     */
    void removeResultsSet(int key) {
	results.remove(new Integer(key));
    }

    /**
     * Refuses on a closed connection, then records the statement so close can reach it.
     */
    public Statement createStatement() throws SQLException {
	checkOpen();
	idbStatement s = new idbStatement(this);
	statements.addElement(s);
	return s;
    }

    /** Results are always scrollable and updatable where they come from one table. */
    public Statement createStatement(int type, int concurrency) throws SQLException {
	// The type and concurrency arguments are ignored, so every statement is made the same way.
	return createStatement();
    }

    /**
     * The synchronized method plus the closed test make a second call return at once.
     */
    public synchronized void close() throws SQLException {
	if (closed) return;
	// Loops over a copy of the values, so it still works if a close removes entries from results,
	// as removeResultsSet does.
	for (Enumeration e = new Vector(results.values()).elements(); e.hasMoreElements();) {
	    ((idbResultsSet) e.nextElement()).close();
	}
	// This loop also runs over a copy, and only after all result sets are closed.
	for (Enumeration e = new Vector(statements).elements(); e.hasMoreElements();) {
	    ((idbStatement) e.nextElement()).close();
	}
	// Set before the commit, so the connection counts as closed even if the commit or database
	// close below throws.
	closed = true;
	// Ends its transaction as the last close of the database would: work so far is kept.
	transaction.commit(1);
	// Runs only after the commit. The database is closed after its journal no longer lists this
	// transaction.
	database.getJournal().removeFromTransactionList(transaction);
	database.close();
    }

    public boolean isClosed() {
	return closed;
    }

    /**
     * Uses the same commit(1) call as close and autoCommit.
     */
    public void commit() throws SQLException {
	checkOpen();
	transaction.commit(1);
    }

    /** Commits a result set's change when auto-commit is on, as a statement would. */
    void autoCommit() throws SQLException {
	// There is no checkOpen here. A commitMode of 0 is manual mode, so the change waits for commit
	// or rollback.
	if (transaction.commitMode != 0) transaction.commit(1);
    }

    public void rollback() throws SQLException {
	checkOpen();
	// The undo goes through the database's journal, passing this connection's transaction.
	database.getJournal().rollback(transaction);
    }

    public boolean getAutoCommit() throws SQLException {
	checkOpen();
	// Any nonzero commitMode counts as on. setAutoCommit only stores 0 or 1.
	return transaction.commitMode != 0;
    }

    public void setAutoCommit(boolean on) throws SQLException {
	checkOpen();
	// Turning it on commits the work so far.
	if (on && transaction.commitMode == 0) transaction.commit(1);
	// Off to on commits pending work and stores 1. On to on stores 1 without a commit. On to off
	// stores 0 and commits nothing.
	transaction.commitMode = on ? 1 : 0;
    }

    /**
     * From here on each unsupported method throws notImplemented's exception. The two
     * setClientInfo methods throw SQLClientInfoException instead, the only checked exception their
     * signatures allow.
     */
    public void abort(Executor executor) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Blob createBlob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Clob createClob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public NClob createNClob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLXML createSQLXML() throws SQLException { throw idbResultsSet.notImplemented(); }
    /**
     * Unlike the two-argument form, asking for a holdability is refused.
     */
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getCatalog() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Properties getClientInfo() throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getClientInfo(String name) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getHoldability() throws SQLException { throw idbResultsSet.notImplemented(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getNetworkTimeout() throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getSchema() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getTransactionIsolation() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLWarning getWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isReadOnly() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isValid(int timeout) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String nativeSQL(String sql) throws SQLException { throw idbResultsSet.notImplemented(); }
    public CallableStatement prepareCall(String sql) throws SQLException { throw idbResultsSet.notImplemented(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw idbResultsSet.notImplemented(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw idbResultsSet.notImplemented(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setCatalog(String catalog) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setHoldability(int holdability) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setReadOnly(boolean readOnly) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Savepoint setSavepoint() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setSchema(String schema) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setTransactionIsolation(int level) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw idbResultsSet.notImplemented(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw idbResultsSet.notImplemented(); }
}
