package jdbc;

import java.sql.*;
import java.util.Properties;
import java.util.logging.Logger;

/** The JDBC driver: URLs jdbc:idb:<properties file>. */
public class idbDriver implements java.sql.Driver {
    public Connection connect(String url, Properties info) throws SQLException {
	throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean acceptsURL(String url) throws SQLException {
	return url.startsWith("jdbc:idb:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
	return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
	return db.Database.MAJOR_VERSION;
    }

    public int getMinorVersion() {
	return db.Database.MINOR_VERSION;
    }

    public boolean jdbcCompliant() {
	return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	throw new SQLFeatureNotSupportedException();
    }
}
