package jdbc;

import java.sql.*;

/** A JDBC statement of a connection. */
public class idbStatement implements java.sql.Statement {
    idbConnection connection;
    idbResultsSet results;
    int updateCount = -1;
    boolean closed;

    idbStatement(idbConnection connection) {
	this.connection = connection;
    }

    /** Runs one statement: true when it gave a results set, else its update count is kept. */
    public boolean execute(String sql) throws SQLException {
	if (closed) throw new SQLException("Statement is closed");
	connection.checkOpen();
	closeResults();
	db.SQLProg prog = new db.SQLProg(connection.database, sql, false, connection.transaction);
	prog.execute();
	db.Table t = prog.resultTable;
	if (t == null) {
	    updateCount = prog.updateCount;
	    return false;
	}
	int key = ++connection.lastKey;
	results = new idbResultsSet(this, t, key);
	// An empty set released its key itself.
	if (t.getRowCount() > 0) connection.results.put(new Integer(key), results);
	return true;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
	if (!execute(sql)) throw new SQLException("Statement gave no results: " + sql);
	return results;
    }

    public int executeUpdate(String sql) throws SQLException {
	if (execute(sql)) {
	    closeResults();
	    throw new SQLException("Statement gave results: " + sql);
	}
	return updateCount;
    }

    public ResultSet getResultSet() {
	return results;
    }

    public int getUpdateCount() {
	return updateCount;
    }

    void closeResults() throws SQLException {
	if (results != null) results.close();
	results = null;
	updateCount = -1;
    }

    public void close() throws SQLException {
	if (closed) return;
	closeResults();
	closed = true;
	connection.statements.removeElement(this);
    }

    public boolean isClosed() {
	return closed;
    }

    public Connection getConnection() {
	return connection;
    }

    public void addBatch(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void cancel() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearBatch() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void closeOnCompletion() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0, String[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0, int[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int[] executeBatch() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0, String[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0, int[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getFetchDirection() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getFetchSize() throws SQLException { throw idbResultsSet.notImplemented(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getMaxFieldSize() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getMaxRows() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean getMoreResults() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean getMoreResults(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getQueryTimeout() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getResultSetConcurrency() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getResultSetHoldability() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getResultSetType() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLWarning getWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isCloseOnCompletion() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isPoolable() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isWrapperFor(Class<?> p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setCursorName(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setEscapeProcessing(boolean p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setFetchDirection(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setFetchSize(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setMaxFieldSize(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setMaxRows(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setPoolable(boolean p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setQueryTimeout(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public <T> T unwrap(Class<T> p0) throws SQLException { throw idbResultsSet.notImplemented(); }
}
