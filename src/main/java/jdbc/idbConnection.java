package jdbc;

import java.sql.*;
import java.util.*;
import java.util.concurrent.Executor;

/** A JDBC connection to one database, with its transaction. */
public class idbConnection implements java.sql.Connection {
    db.Transaction transaction;

    void removeResultsSet(int key) {
	throw new UnsupportedOperationException("not implemented yet");
    }

    public void abort(Executor p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void clearWarnings() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void close() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void commit() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Array createArrayOf(String p0, Object[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Blob createBlob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Clob createClob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public NClob createNClob() throws SQLException { throw idbResultsSet.notImplemented(); }
    public SQLXML createSQLXML() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Statement createStatement() throws SQLException { throw idbResultsSet.notImplemented(); }
    public Statement createStatement(int p0, int p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Statement createStatement(int p0, int p1, int p2) throws SQLException { throw idbResultsSet.notImplemented(); }
    public Struct createStruct(String p0, Object[] p1) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean getAutoCommit() throws SQLException { throw idbResultsSet.notImplemented(); }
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
    public boolean isClosed() throws SQLException { throw idbResultsSet.notImplemented(); }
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
    public void rollback() throws SQLException { throw idbResultsSet.notImplemented(); }
    public void rollback(Savepoint p0) throws SQLException { throw idbResultsSet.notImplemented(); }
    public void setAutoCommit(boolean p0) throws SQLException { throw idbResultsSet.notImplemented(); }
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
