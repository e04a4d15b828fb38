package jdbc;

import java.sql.*;

/** A JDBC statement of a connection. */
public class idbStatement implements java.sql.Statement {
    idbConnection connection;

    public void addBatch(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void cancel() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearBatch() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void close() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void closeOnCompletion() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0, String[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0, int[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean execute(String p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int[] executeBatch() throws SQLException { throw idbResultsSet.notImplemented(); }
    public ResultSet executeQuery(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0, String[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int executeUpdate(String p0, int[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Connection getConnection() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getFetchDirection() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getFetchSize() throws SQLException { throw idbResultsSet.notImplemented(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getMaxFieldSize() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getMaxRows() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean getMoreResults() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean getMoreResults(int p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getQueryTimeout() throws SQLException { throw idbResultsSet.notImplemented(); }
    public ResultSet getResultSet() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getResultSetConcurrency() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getResultSetHoldability() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getResultSetType() throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getUpdateCount() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLWarning getWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isCloseOnCompletion() throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isClosed() throws SQLException { throw idbResultsSet.notImplemented(); }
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
