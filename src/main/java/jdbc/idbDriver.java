/*
 * Registers itself with DriverManager when the class loads, and opens an idbConnection for any URL
 * starting with jdbc:idb:.
 */
package jdbc;

import java.sql.*;
import java.util.Properties;
import java.util.logging.Logger;

/** The JDBC driver: URLs jdbc:idb:<properties file>. */
public class idbDriver implements java.sql.Driver {
    static {
	// A static initializer cannot throw SQLException, so a failed registration makes class loading
	// fail instead.
	try {
	    DriverManager.registerDriver(new idbDriver());
	} catch (SQLException e) {
	    throw new RuntimeException(e);
	}
    }

    /** Null for a URL of another driver, as DriverManager asks every driver. */
    public Connection connect(String url, Properties info) throws SQLException {
	// Index 9 skips jdbc:idb:, so jdbc:idb:shop.prp gives the path shop.prp. The full URL is kept
	// for the database lookup.
	return acceptsURL(url) ? new idbConnection(url, url.substring(9)) : null;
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
