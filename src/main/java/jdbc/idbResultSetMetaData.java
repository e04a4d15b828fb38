/*
 * Describes a table's columns to JDBC by copying its column list into an array once and answering
 * by index. Index 0 holds the control column, so JDBC column n maps straight to columns[n]. Type
 * codes map through SQL_TYPES, and the remaining calls throw idbResultsSet.notImplemented.
 */
package jdbc;

import db.Column;
import db.Table;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/** Result set metadata: columns[0] is the control column, which JDBC numbering leaves out. */
public class idbResultSetMetaData implements java.sql.ResultSetMetaData {
    /**
     * A copy made at construction, so later changes to the table's column list are not seen.
     */
    Column[] columns;

    // By column type code; Char1 text is not padded, so it is VARCHAR like CHAR(n).
    static final int[] SQL_TYPES = {Types.OTHER, Types.TINYINT, Types.INTEGER, Types.VARCHAR,
	Types.BIGINT, Types.DATE, Types.DECIMAL, Types.REAL, Types.DOUBLE, Types.INTEGER,
	Types.LONGVARBINARY, Types.VARCHAR};

    idbResultSetMetaData(Table table) {
	Vector list = table.getColList();
	columns = new Column[list.size()];
	list.copyInto(columns);
    }

    public int getColumnCount() throws SQLException {
	// Minus one for the control column: a list of four entries reports three columns.
	return columns.length - 1;
    }

    public String getColumnName(int column) throws SQLException {
	// JDBC's 1-based number is used directly as the array index, which works because slot 0 is the
	// control column. An index past the end throws ArrayIndexOutOfBoundsException.
	return columns[column].getName();
    }

    public String getColumnLabel(int column) throws SQLException {
	return getColumnName(column);
    }

    public int getColumnType(int column) throws SQLException {
	return SQL_TYPES[columns[column].getType()];
    }

    public String getTableName(int column) throws SQLException {
	// Always empty, since no table name is kept here.
	return "";
    }

    public String getCatalogName(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getColumnClassName(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getColumnDisplaySize(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getColumnTypeName(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getPrecision(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int getScale(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public String getSchemaName(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isAutoIncrement(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isCaseSensitive(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isCurrency(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isDefinitelyWritable(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public int isNullable(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isReadOnly(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isSearchable(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isSigned(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw idbResultsSet.notImplemented(); }
    public boolean isWritable(int column) throws SQLException { throw idbResultsSet.notImplemented(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw idbResultsSet.notImplemented(); }
}
