/*
 * Presents the rows of a db Table as a scrollable JDBC result set, with a one-row cursor over
 * them. Most positioning methods reduce to absolute, which ends in next. next copies one table row
 * into the rowData vector through table.getRow, and the getters read and convert values from that
 * vector while isNull records wasNull for each read. Update methods write into rowData, or into a
 * separate insert buffer after moveToInsertRow; updateRow, insertRow and deleteRow then push the
 * changes to the underlying table inside the connection's transaction and call
 * connection.autoCommit. Checked SQLExceptions raised in helpers that declare no throws clause
 * escape through rethrow.
 */
package jdbc;

import db.BlobColumn;
import db.Column;
import db.Table;
import db.Trace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements the JDBC results set.
 * <P>
 */

public class idbResultsSet implements java.sql.ResultSet {

    /**
     * Counts constructions across all instances; it is incremented in the constructor.
     */
    static int instances;
    Table table;
    /**
     * currentRow is 0 before the first row, 1..rowCount while on a row, and rowCount + 1 after the
     * last. fetchSize is only stored and returned.
     */
    int rowCount, currentRow, fetchSize = 0;
    /**
     * Only stored by setFetchDirection and returned by getFetchDirection; fetching never consults
     * it.
     */
    int fetchDirection = 0;
    /**
     * rowData holds the values of the row under the cursor, and getters index it with the 1-based
     * JDBC column number. insertRow is the buffer that moveToInsertRow swaps into rowData.
     */
    Vector rowData, insertRow;
    idbResultSetMetaData metaData;
    idbStatement statement;
    int id;
    idbConnection connection;
    /**
     * wasNull is written by isNull on every typed read. inserting is true from moveToInsertRow
     * until moveToCurrentRow or cancelRowUpdates.
     */
    boolean closed, wasNull, inserting;
    /**
     * Identifies this set to its connection; close and the empty-result case pass it to
     * connection.removeResultsSet.
     */
    int key;

    /**
     * Matched case-insensitively by getBoolean, so "yes" or "t" read as true; any other string
     * reads as false.
     */
    static final String[] TRUE_STRINGS = {"T", "TRUE", "Y", "YES"};

    /**
     * Creates a new results set holding the content
     * of a table.
     * 
     * @param statement the statement that created this
     *   results set.
     * @param table the table with the results.
     * @param key the key of this results set in the connection.
     */
    idbResultsSet(idbStatement statement, Table table, int key) {
	this.table = table;
	this.rowCount = table.getRowCount();
	this.statement = statement;
	this.connection = statement.connection;
	this.key = key;
	// Initial capacity only; each table.getRow call fills the vector with the fetched row.
	rowData = new Vector(table.getColCount());
	++instances;
	metaData = new idbResultSetMetaData(table);

	// Release the results set at the connection, if empty.
	if (rowCount == 0) {
	    // The set stays usable afterwards: absolute returns false at once, and next moves straight
	    // to the after-last position because rowCount is 0.
	    connection.removeResultsSet(this.key);
	}

	trace(new StringBuffer("created: rows,cols=").
	      append(rowCount).append(",").append(table.getColCount()).
	      toString());
    }

    // Implementation of the JDBC specs:

    public boolean absolute(int pos) throws SQLException {
	trace("absolute: row=" + pos);
	// On an empty set the cursor is not moved at all, so afterLast and beforeFirst leave
	// currentRow as it was.
	if (rowCount == 0) {
	    return false;
	}
 	// A negative pos counts back from the end. With rowCount 10, pos -11 or lower lands before the
 	// first row with the buffer emptied, the same as pos 0.
 	if (pos == 0 || pos < -1 * rowCount) {
	    currentRow = 0;
	    rowData.removeAllElements();
	    return false;
	} else if (pos > rowCount) {
	    // Past the end the cursor clamps to rowCount + 1, and the emptied buffer makes every
	    // getter throw "No rows fetched".
	    currentRow = rowCount + 1;
	    rowData.removeAllElements();
	    return false;
	} else if (pos > 0) {
	    // The cursor is set one row short because next increments it before fetching. pos 3 gives
	    // currentRow 2, then next loads row 3.
	    currentRow = pos - 1;
	} else {
	    // With rowCount 10, pos -1 gives currentRow 9 and next loads row 10. pos -10 gives 0, and
	    // next loads row 1.
	    currentRow = rowCount + pos;
	}
	next();
	return true;
    }

    public void afterLast() throws SQLException {
	// rowCount + 1 takes the pos > rowCount branch, which clamps the cursor and clears the buffer
	// without fetching.
	absolute(rowCount + 1);
    }

    public void beforeFirst() throws SQLException {
	// pos 0 puts the cursor before the first row and empties the buffer.
	absolute(0);
    }

    public void cancelRowUpdates() throws SQLException {
	// Reloading only happens while on a real row and not inserting. Reading the row back from the
	// table overwrites any values stored by the update methods.
	if (!inserting && 0 < currentRow && currentRow <= rowCount) {
	    table.getRow(currentRow, rowData);	// drops the updateXxx values
	}
	// Leaves insert mode if active. Nulling insertRow afterwards makes the next moveToInsertRow
	// start from an empty buffer.
	moveToCurrentRow();
	insertRow = null;
    }

    void checkOpen() {
	// SQLException is checked, yet this method declares nothing; rethrow lets it escape to callers
	// unchanged.
	try {
	    if (closed) {
		throw new SQLException("results set is closed");
	    }

	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    /**
     * Returns false, and clears wasNull, when the set is closed (metaData null) or no row is
     * loaded. Otherwise it is true for a missing element or for any value the column's isNull
     * accepts.
     */
    synchronized boolean isNull(int index) {
	Column col;
	Object o;
	wasNull = false;
        if (metaData == null || rowData.size() == 0) return wasNull;
	// The JDBC column number indexes both metaData.columns and rowData directly.
	col = metaData.columns[index];
	o = rowData.elementAt(index);
	if (o == null) {
	    return wasNull = true;
	}
	if (col.isNull(o)) {
	    wasNull = true;
	}
	return wasNull;
    }

    void checkPositioned() {
	try {
	    // Passes on a real row or in insert mode. Before-first and after-last raise "Not
	    // positioned on a row" through rethrow.
	    if (0 < currentRow && currentRow <= rowCount) {
		return;
	    } else if (inserting) {
		return;
	    } else {
		throw new SQLException("Not positioned on a row");
	    }

	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    boolean isAtRow(int row) {
	if (currentRow == row) {
	    return true;
	} else {
	    return false;
	}
    }

    Table getUpdatableTable() {
	try {
	    // A result with no underlying table cannot be written back, so every row-changing
	    // operation fails here first.
	    Table tbl = table.getUnderlyingTable();
	    if (tbl == null) {
		throw new SQLException("Result set is not updatable");
	    }
	    return tbl;

	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    public synchronized void clearWarnings() throws SQLException {
	// No warnings here.
    }

    public synchronized void close() throws SQLException {
	trace("close");
	// A second close returns quietly. This also keeps finalize from repeating the work after an
	// explicit close.
	if (closed) {
	    return;
	}
	checkOpen();
	// Deregisters the set from the connection before the references are dropped, because
	// connection is nulled below.
	connection.removeResultsSet(key);
	closed = true;
	// Temporary result tables are dropped here; other tables are only released by clearing the
	// reference.
	if (table.getTableType() == Table.TEMP_TABLE) {
	    table.dropTable(null);
	}
	// After this every getter fails in checkOpen, and methods that skip checkOpen would meet null
	// references.
	table = null;
	rowData = null;
	metaData = null;
	connection = null;
    }

    public void deleteRow() throws SQLException {
	checkPositioned();
	Table tbl = getUpdatableTable();
	// Result rows are mapped to rows of the underlying table through getUnderlyingRow. The delete
	// runs in the connection's transaction, and autoCommit follows.
	tbl.deleteRow(table.getUnderlyingRow(currentRow), connection.transaction);
	connection.autoCommit();
    }

    protected void finalize() throws Throwable {
	// Closes a set that was garbage collected while still open, so it is removed from the
	// connection and any temporary table is dropped.
	if (!closed) {
	    close();
	}
    }

    /**
     * Get the column number based on the name given.
     * You should prefix the column name with "tablename."
     */
    public synchronized int findColumn(String colName) throws SQLException {
	// Three passes, each case-insensitive: the full column name, then the column name after its
	// first dot, then a retry with the requested name stripped up to its first dot.
	checkOpen();
	// Exact column name match.
	for (int i = 1; i <= metaData.getColumnCount(); i++) {
	    String name = metaData.getColumnName(i);
	    if (name.equalsIgnoreCase(colName)) {
		trace("findColumn: " + colName + " Result=" + i);
		return i;
	    }
	}
	// Just column names.  No prefixing.
	for (int i = 1; i <= metaData.getColumnCount(); i++) {
	    // Pass two: a column "EMP.NAME" matches a request for "name" once the column's prefix is
	    // dropped.
	    String name = metaData.getColumnName(i);
	    int dot = name.indexOf('.');
	    if (dot != -1) {
		name = name.substring(dot + 1);
	    }
	    if (name.equalsIgnoreCase(colName)) {
		trace("findColumn: " + colName + " Result=" + i);
		return i;
	    }	    
	}
	// Last attempt.   Just the name after the .
	int dot = colName.indexOf('.');
	if (dot != -1) {
	    return findColumn(colName.substring(dot + 1));
	} else {
	    throw new SQLException("Column not found: " + colName);
	}
    }

    public boolean first() throws SQLException {
	trace("first");
	return absolute(1);
    }

    public Array getArray(int index) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public Array getArray(String columnName) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public synchronized InputStream getAsciiStream(int index) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public synchronized InputStream getAsciiStream(String columnName) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    /**
     * Get the big decimal value for a column.
     *
     * @param index the column number to process.
     * @return the value for that column.
     */
    public BigDecimal getBigDecimal(int index) throws SQLException {
	// The scale argument is ignored by the two-argument form, so this overload behaves the same.
	return getBigDecimal(index, 0);
    }

    public synchronized BigDecimal getBigDecimal(int index, int scale) throws SQLException {
	Object o;
	checkOpen();
	// rowData is empty before the first row, after the last row, and after a failed absolute, so
	// typed reads there throw.
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return null;
	}
	// The value goes through the column's amount conversion first, as in getDouble and getFloat,
	// unlike getInt and getLong.
	o = metaData.columns[index].amount(rowData.elementAt(index));
	trace(new StringBuffer("getBigDecimal: index=").append(index).
	      append(" result=").append(o).toString());

	// Strings and BigDecimals go through their decimal text and keep their exact digits. Other
	// numbers go through a double, so a Long above 2^53 may be rounded.
	if (o instanceof String || o instanceof BigDecimal) {
	    return new BigDecimal(o.toString());

	} else {
	    return new BigDecimal(((Number) o).doubleValue());

	}
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
	return getBigDecimal(findColumn(columnName), 0);
    }

    public synchronized BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
	return getBigDecimal(findColumn(columnName), scale);
    }

    public synchronized InputStream getBinaryStream(int index) throws SQLException {
	ByteArrayInputStream is = null;
	// getBytes returns null for SQL NULL, and then this returns null instead of an empty stream.
	byte[] b = getBytes(index);
	if (b != null) {
	    is = new ByteArrayInputStream(b);
	}
	trace("getBinaryStream: index=" + index);
	return is;
    }

    public synchronized InputStream getBinaryStream(String columnName) throws SQLException {
	return getBinaryStream(findColumn(columnName));
    }

    public Blob getBlob(int index) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public Blob getBlob(String columnName) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    /**
     * Get an boolean for a specific column.
     *
     * @param index the column number to retrieve.
     * @return the content of that column as a boolean value.
     */

    public synchronized boolean getBoolean(int index) throws SQLException {
	// A null value reads as false here, and wasNull tells it apart from a stored false.
	boolean result = false;
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return false;
	}
	// updateBoolean stores Integer 1 or 0, and those take the Number branch below: zero is false,
	// anything else is true.
	o = rowData.elementAt(index);
	// If this is a string we need to handle 'T', 'y', etc.
	if (o instanceof String) {
	    String s = (String) o;
	    for (int i = 0; i < TRUE_STRINGS.length; i++) {
		if (s.equalsIgnoreCase(TRUE_STRINGS[i])) {
		    result = true;
		}
	    }
	} else if (o instanceof Boolean) {
	    result = ((Boolean) o).booleanValue();
	} else if (((Number) o).intValue() == 0) {
	    result = false;
	} else {
	    result = true;
	}

	trace(new StringBuffer("getBoolean: index=").append(index).
	      append(" result=").append(result).toString());
	return result;
    }

    public synchronized boolean getBoolean(String columnName) throws SQLException {
	return getBoolean(findColumn(columnName));
    }

    public synchronized byte getByte(int index) throws SQLException {
	byte result;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return 0;
	}
	// Narrows the getInt result, so only the low eight bits survive: 300 becomes 44.
	result = (byte) getInt(index);
	trace(new StringBuffer("getByte: index=").append(index).
	      append(" result=").append(result).toString());
	return result;
    }

    public synchronized byte getByte(String columnName) throws SQLException {
	return getByte(findColumn(columnName));
    }

    /**
     * Turns a value into raw bytes according to its Java type. Strings use the platform default
     * charset, doubles and floats use their IEEE bit patterns, and stored byte arrays lose their
     * leading type byte. Values of any other type give null.
     */
    public synchronized byte[] getBytes(int index) throws SQLException {
	Object o;
	long l;
	int i;
	byte b[];
	trace(new StringBuffer("getBytes: index=").append(index).toString());
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return null;
	}
	o = rowData.elementAt(index);
	if (o instanceof String) {
	    return ((String) o).getBytes();
	}
	if (o instanceof Double) {
	    // A Double is turned into its IEEE long bits and then handled by the Long branch.
	    l = Double.doubleToLongBits(((Double) o).doubleValue());
	    o = new Long(l);
	}
	if (o instanceof Long) {
	    b = new byte[8];
	    l = ((Long) o).longValue();
	    // The low word is written first and each word least significant byte first, so all 8 bytes
	    // come out little-endian.
	    writeInt((int) (l & 0xffffffffL), b, 0);
	    writeInt((int) (l >> 32), b, 4);
	    return b;
	}
	if (o instanceof Float) {
	    // A Float becomes its IEEE int bits and then takes the 4-byte Integer branch.
	    i = Float.floatToIntBits(((Float) o).floatValue());
	    o = new Integer(i);
	}	    
	if (o instanceof Integer) {
	    b = new byte[4];
	    i = ((Integer) o).intValue();
	    writeInt(i, b, 0);
	    return b;
	}
	if (o instanceof byte[]) {
	    // Skip the type byte.
	    byte[] blob = (byte[]) o;
	    // updateBytes, updateObject and updateStream all put a type byte at index 0; this drops
	    // it, so a 5-byte stored array returns 4 bytes.
	    byte[] data = new byte[blob.length - 1];
	    System.arraycopy(blob, 1, data, 0, blob.length - 1);
	    return data;
	}
	return null;
    }

    public synchronized byte[] getBytes(String columnName) throws SQLException {
	return getBytes(findColumn(columnName));
    }

    public Reader getCharacterStream(int index) throws SQLException {
	throw new SQLException("Not implemented");
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
	throw new SQLException("Not implemented");					  						  
    }

    public Clob getClob(int index) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public Clob getClob(String columnName) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public int getConcurrency() throws SQLException {
	return ResultSet.CONCUR_READ_ONLY;
    }

    public synchronized int getCurRow() {
	// One more than currentRow, unlike getRow, which returns currentRow itself.
	return currentRow + 1;
    }

    public synchronized String getCursorName() throws SQLException {
	return null;
    }

    public synchronized Date getDate(int index) throws SQLException {
	long dateL;
	// Dates are stored as epoch milliseconds. getLong sets wasNull through isNull, and that flag
	// separates SQL NULL from an epoch of 0.
	dateL = getLong(index);
	if (wasNull) {
	    return null;
	} else {
	    return new Date(dateL);
	}
    }

    public Date getDate(int index, Calendar cal) throws SQLException {
	// The Calendar is ignored; the value is built from the stored milliseconds alone.
	return getDate(index);
    }

    public synchronized Date getDate(String columnName) throws SQLException {
	return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
	return getDate(findColumn(columnName), cal);
    }

    public synchronized double getDouble(int index) throws SQLException {
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return 0;
	}
	// Passed through amount as in getBigDecimal. String results are parsed, so non-numeric text
	// throws NumberFormatException.
	o = metaData.columns[index].amount(rowData.elementAt(index));
	trace(new StringBuffer("getDouble: index=").append(index).
	      append(" result=").append(o).toString());
	if (o instanceof String) {
	    o = new Double((String) o);
	}
	return ((Number) o).doubleValue();
    }

    public synchronized double getDouble(String columnName) throws SQLException {
	return getDouble(findColumn(columnName));
    }

    public int getFetchDirection() throws SQLException {
	return fetchDirection;
    }

    public int getFetchSize() throws SQLException {
	return fetchSize;
    }

    public synchronized float getFloat(int index) throws SQLException {
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return 0;
	}
	// Same conversion as getDouble, narrowed to float.
	o = metaData.columns[index].amount(rowData.elementAt(index));
	trace(new StringBuffer("getFloat: index=").append(index).
	      append(" result=").append(o).toString());
	if (o instanceof String) {
	    o = new Float((String) o);
	}
	return ((Number) o).floatValue();
    }

    public synchronized float getFloat(String columnName) throws SQLException {
	return getFloat(findColumn(columnName));
    }

    /**
     * This is used to return back an Integer for a specific columns value.
     *
     * @param index index of the column to use (starting at 1).
     * @return that value as an integer.
     */
    public synchronized int getInt(int index) throws SQLException {
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return 0;
	}
	// Reads the stored value without the amount conversion used by getDouble. String values are
	// parsed and must hold an integer literal, or NumberFormatException results.
	o = rowData.elementAt(index);
	trace(new StringBuffer("getInt: index=").append(index).
	      append(" result=").append(o).toString());
	if (o instanceof String) {
	    o = new Integer((String) o);
	}
	return ((Number) o).intValue();
    }

    public synchronized int getInt(String columnName) throws SQLException {
	return getInt(findColumn(columnName));
    }

    public synchronized long getLong(int index) throws SQLException {
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return 0;
	}
	// Also the source for getDate, getTime and getTimestamp, which treat the result as epoch
	// milliseconds.
	o = rowData.elementAt(index);
	trace(new StringBuffer("getLong: index=").append(index).
	      append(" result=").append(o).toString());
	if (o instanceof String) {
	    o = new Long((String) o);
	}
	return ((Number) o).longValue();
    }

    public synchronized long getLong(String columnName) throws SQLException {
	return getLong(findColumn(columnName));
    }

    public synchronized ResultSetMetaData getMetaData() throws SQLException {
	trace("getMetaData");
	checkOpen();
	return metaData;
    }

    public synchronized Object getObject(int index) throws SQLException {
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return null;
	}
	// Columns whose getType() returns 5 are read through getDate. Every value then passes through
	// the column's amount conversion.
	o = rowData.elementAt(index);
	// Date columns are returned as dates, currency ones as amounts.
	if (metaData.columns[index].getType() == 5) {
	    o = getDate(index);
	}
	o = metaData.columns[index].amount(o);
	// Non-array values are returned as converted. Arrays carry a type tag in their first byte that
	// picks the decoding below.
	if (!(o instanceof byte[])) {
	    trace(new StringBuffer("getObject: index=").append(index).
		  append(" result=").append(o).toString());
	    return o;
	}
	// The first byte gives the blob type.
	try {
	    byte[] b = (byte[]) o;
	    ByteArrayInputStream ba = new ByteArrayInputStream(b);
	    DataInputStream data = new DataInputStream(ba);
	    // Consumes the tag byte, so both decoders start at index 1.
	    data.readByte();
	    if (b[0] == BlobColumn.STRING_BLOB) {
		StringBuffer sb = new StringBuffer(b.length / 2);
		// Reads two-byte chars while at least two bytes remain. A trailing odd byte is dropped; 1
		// tag byte plus 6 data bytes yields 3 chars.
		while (data.available() > 1) {
		    sb.append(data.readChar());
		}
		o = sb.toString();
	    } else if (b[0] == BlobColumn.OBJECT_BLOB) {
		try {
		    // The ObjectInputStream reads from the same stream, already past the tag byte. If
		    // deserialization fails, o stays the byte array and the next step strips the tag.
		    o = new ObjectInputStream(ba).readObject();
		} catch (Exception e) { } // We should pickup the byte[] on next if.
	    }
	    // Binary blobs, and object blobs that failed to deserialize, come back without their tag
	    // byte, as in getBytes.
	    if (o instanceof byte[]) {
		byte[] blob = (byte[]) o;
		byte[] bytes = new byte[blob.length - 1];
		System.arraycopy(blob, 1, bytes, 0, blob.length - 1);
		o = bytes;
	    }

	} catch (Exception e) {
	    System.out.println(e);
	}

	trace(new StringBuffer("getObject: index=").append(index).
	      append(" result=").append(o).toString());
	return o;
    }

    public Object getObject(int index, Map map) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public synchronized Object getObject(String columnName) throws SQLException {
	return getObject(findColumn(columnName));
    }

    public Object getObject(String columnName, Map map) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public Ref getRef(int index) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public Ref getRef(String columnName) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public int getRow() throws SQLException {
	// Returns 0 both before the first row and after the last, since currentRow is 0 or rowCount +
	// 1 there. checkUpdatePosition relies on this.
	if (isAfterLast()) {
	    return 0;
	} else {
	    return currentRow;
	}
    }

    public synchronized int getRowCount() {
	return rowCount;
    }

    public synchronized short getShort(int index) throws SQLException {
	short result;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	if (isNull(index)) {
	    return 0;
	}
	// Narrowed like getByte: 70000 becomes 4464.
	result = (short) getInt(index);
	trace(new StringBuffer("getShort: index=").append(index).
	      append(" result=").append(result).toString());
	return result;
    }
    
    public synchronized short getShort(String columnName) throws SQLException {
	return getShort(findColumn(columnName));
    }

    /**
     * Get the statement for this results set.
     *
     * @return idbStatement for this resultsSet.
     */
    public Statement getStatement() throws SQLException {
	return statement;
    }

    /**
     * Get the string value of a specific column.
     *
     * @param index column number of column to retrieve (starts at 1).
     * @return the string value of that column.
     */
    public synchronized String getString(int index) throws SQLException {
	Column col;
	String s;
	Object o;
	checkOpen();
	if (rowData.size() == 0) {
	    throw new SQLException("No rows fetched");
	}
	// The String form comes from the column's own toString formatting, not from Object.toString.
	col = metaData.columns[index];
	o = rowData.elementAt(index);
	if (isNull(index)) {
	    return null;
	}
	s = col.toString(o);
	trace(new StringBuffer("getString: ").append(s).toString());
	return s;
    }

    public synchronized String getString(String columnName) throws SQLException {
	return getString(findColumn(columnName));
    }

    public synchronized Time getTime(int index) throws SQLException {
	long timeL;
	// Built from epoch milliseconds, as in getDate; the Calendar overloads ignore their argument.
	timeL = getLong(index);
	if (wasNull) {
	    return null;
	} else {
	    return new Time(timeL);
	}
    }

    public Time getTime(int index, Calendar cal) throws SQLException {
	return getTime(index);
    }

    public synchronized Time getTime(String columnName) throws SQLException {
	return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
	return getTime(findColumn(columnName), cal);
    }

    public synchronized Timestamp getTimestamp(int index) throws SQLException {
	long timeL;
	timeL = getLong(index);
	if (wasNull) {
	    return null;
	} else {
	    return new Timestamp(timeL);
	}
    }

    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException {
	return getTimestamp(index);
    }

    public synchronized Timestamp getTimestamp(String columnName) throws SQLException {
	return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
	return getTimestamp(findColumn(columnName), cal);
    }

    public int getType() throws SQLException {
	return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public synchronized InputStream getUnicodeStream(int index) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public synchronized InputStream getUnicodeStream(String columnName) throws SQLException {
	throw new SQLException("Method not implemented");
    }

    public synchronized SQLWarning getWarnings() throws SQLException {
	return null;
    }

    public void insertRow() throws SQLException {
	Table tbl = getUpdatableTable();
        // Copies the insert buffer's values at positions 1..count into a name-keyed table.
        // Position 0 is left out.
        int count = metaData.getColumnCount();
	Hashtable h = new Hashtable(count, 0.5f);
        String name;
	Object o;
        for (int i = 1; i <= count; i++) {
	    name = metaData.getColumnName(i);
	    o = rowData.elementAt(i);
	    // Hashtable rejects null values, so columns never set, or set by updateNull, are left out
	    // of the map.
	    if (o != null) {
		h.put(name, o);
	    }
        }
	// The new row goes to the underlying table inside the connection's transaction. rowCount and
	// the result table are not changed here.
	tbl.addRow(h, connection.transaction);
	connection.autoCommit();
	// Leaves insert mode and discards the buffer, so the next moveToInsertRow starts empty.
	cancelRowUpdates();
    }

    /**
     * Write an integer into a byte array at the specific location.
     *
     * @param i the integer to write.
     * @param b byte array to put integer into.
     * @param start the starting location to write integer.
     */
    void writeInt(int i, byte[] b, int start) {
	// Writes the int least significant byte first: 0x01020304 gives bytes 04 03 02 01 at
	// start..start + 3.
	for (int x = 0; x < 4; x++) {
	    b[x + start] = (byte) (i & 0xff);
	    i = i >> 8;
	}
    }

    public boolean isAfterLast() throws SQLException {
	return isAtRow(rowCount + 1);
    }

    public boolean isBeforeFirst() throws SQLException {
	return isAtRow(0);
    }

    public boolean isFirst() throws SQLException {
	return isAtRow(1);
    }

    public boolean isLast() throws SQLException {
	// On an empty set rowCount is 0, so this and isBeforeFirst both test currentRow 0.
	return isAtRow(rowCount);
    }

    public boolean last() throws SQLException {
	trace("last");
	return absolute(rowCount);
    }

    public void moveToCurrentRow() throws SQLException {
	if (inserting) {
	    inserting = false;
	    // Keeps a copy of the pending insert values. The reload below writes into the same vector
	    // object that the insert buffer used.
	    insertRow = (Vector) rowData.clone();
	    if (0 < currentRow && currentRow <= rowCount) {
		// Before-first or after-last leaves rowData holding the insert values, since no row is
		// reloaded.
		table.getRow(currentRow, rowData);
	    }
	}
    }

    public void moveToInsertRow() throws SQLException {
	inserting = true;
	if (insertRow == null) {
	    // Positions 1..count hold the column values and position 0 is left spare, hence the extra
	    // slot.
	    int count = metaData.getColumnCount();
	    // Save room for rowId.
	    insertRow = new Vector(count + 1);
	    // setSize fills with nulls so setElementAt works on every column index before any value is
	    // set.
	    insertRow.setSize(count + 1);
	}
	rowData = insertRow;
    }

    public synchronized boolean next() throws SQLException {
        trace(new StringBuffer("next: curRow=").append(currentRow).
	      toString());
	checkOpen();
        clearWarnings();
	// Advances first, then fetches, which is why absolute and setCurRow set the cursor one below
	// the target row.
	if (++currentRow > rowCount) {
	    // Clamped so repeated calls past the end stay at rowCount + 1 instead of growing.
	    currentRow = rowCount + 1;
	    rowData.removeAllElements();
	    return false;
	}
	table.getRow(currentRow, rowData);
	return true;
    }

    public boolean previous() throws SQLException {
	// Goes through relative, so from row 1 it lands before the first row and returns false.
	return relative(-1);
    }

    void updateStream(int index, InputStream stream, int length, int type) {
	byte[] b;
	try {
	    checkUpdatePosition();
	    // Data goes at offset 1 after the type tag: length 3 gives a 4-byte array. readFully
	    // throws on a short stream, and that is wrapped as SQLException.
	    b = new byte[length + 1];
	    b[0] = (byte) type;
	    try {
		new DataInputStream(stream).readFully(b, 1, length);
	    } catch (Exception e) {
		throw new SQLException(e.toString());
	    }
	    rowData.setElementAt(b, index);

	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    public void refreshRow() throws SQLException {
	checkPositioned();
	// Reloads from the result table, overwriting any values set by the update methods.
	table.getRow(currentRow, rowData);
    }

    public boolean relative(int jumpNum) throws SQLException {
	trace(new StringBuffer("relative: row=").append(jumpNum).toString());
	// Targets below zero are clamped to before-first rather than reaching absolute's negative,
	// count-from-end branch.
	if (currentRow + jumpNum < 0) {
	    return absolute(0);
	}
	// currentRow + jumpNum is an absolute row number; at or past rowCount + 1 it moves after the
	// last row.
	return absolute(currentRow + jumpNum);
    }

    public boolean rowDeleted() throws SQLException {
	return false;
    }

    public boolean rowInserted() throws SQLException {
	return false;
    }

    public boolean rowUpdated() throws SQLException {
	return false;
    }

    /**
     * This allow the user to set the fetch row number.
     * It is not a part of JDBC specs.
     */
    public void setCurRow(int row) throws SQLException {
	// Sets the cursor one short, so the following next() loads the requested row; rowData itself
	// is not reloaded. setCurRow(3) then next() fetches row 3.
	if (row >= 1 && row <= rowCount) {
	    currentRow = row - 1;
	} else {
	    throw new SQLException("Row number " + row + " is out of range");
	}
    }

    public void setFetchDirection(int direction) throws SQLException {
	fetchDirection = direction;
    }

    public void setFetchSize(int rows) throws SQLException {
	fetchSize = rows;
    }

    /**
     * Trace jdbc call.
     * 
     * @param s the string to trace.
     */
    void trace(String s) {
	// Output appears only when Trace.traceIt accepts the flag this class passes. Every entry is
	// tagged with id to tell result sets apart.
	if (Trace.traceIt(1024)) {
	    Trace.traceOut("  Res " + id + " " + s);
	}
    }

    public void updateAsciiStream(int index, InputStream stream, int length) throws SQLException {
	updateStream(index, stream, length, BlobColumn.STRING_BLOB);
    }

    public void updateAsciiStream(String columnName, InputStream stream, int length) throws SQLException {
	updateAsciiStream(findColumn(columnName), stream, length);
    }

    public void updateBigDecimal(int index, BigDecimal value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(value, index);
    }

    public void updateBigDecimal(String columnName, BigDecimal value) throws SQLException {
	updateBigDecimal(findColumn(columnName), value);
    }

    public void updateBinaryStream(int index, InputStream stream, int length) throws SQLException {
	updateStream(index, stream, length, BlobColumn.BINARY_BLOB);
    }

    public void updateBinaryStream(String columnName, InputStream stream, int length) throws SQLException {
	updateBinaryStream(findColumn(columnName), stream, length);
    }

    public void updateBoolean(int index, boolean value) throws SQLException {
	checkUpdatePosition();
	// Booleans are stored as Integer 1 or 0, which getBoolean reads through its Number branch.
	rowData.setElementAt(new Integer(value ? 1 : 0), index);
    }

    public void updateBoolean(String columnName, boolean value) throws SQLException {
	updateBoolean(findColumn(columnName), value);
    }

    public void updateByte(int index, byte value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(new Byte(value), index);
    }

    public void updateByte(String columnName, byte value) throws SQLException {
	updateByte(findColumn(columnName), value);
    }

    public void updateBytes(int index, byte[] value) throws SQLException {
	checkUpdatePosition();
	// A BINARY_BLOB tag byte goes in front of the data, matching what getBytes and getObject
	// strip. A 4-byte value is stored as 5 bytes.
	byte[] b = new byte[value.length + 1];
	b[0] = BlobColumn.BINARY_BLOB;
	System.arraycopy(value, 0, b, 1, value.length);
	rowData.setElementAt(b, index);
    }

    public void updateBytes(String columnName, byte[] value) throws SQLException {
	updateBytes(findColumn(columnName), value);
    }

    public void updateCharacterStream(int index, Reader reader, int length) throws SQLException {
	checkUpdatePosition();
	char[] c = new char[length];
	try {
	    for (int n = 0, k; n < length && (k = reader.read(c, n, length - n)) > 0; n += k);
	} catch (Exception e) {
	    throw new SQLException(e.toString());
	}
	rowData.setElementAt(new String(c), index);
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
	updateCharacterStream(findColumn(columnName), reader, length);
    }

    void checkUpdatePosition() {
	try {
	    // getRow() is 0 both before the first row and after the last, so updates are allowed only
	    // on a row or in insert mode.
	    if (getRow() == 0 && !inserting) {
		throw new SQLException("Not positioned on a row");
	    }

	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    public void updateDate(int index, java.sql.Date value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(value, index);
    }

    public void updateDate(String columnName, java.sql.Date value) throws SQLException {
	updateDate(findColumn(columnName), value);
    }

    public void updateDouble(int index, double value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(new Double(value), index);
    }

    public void updateDouble(String columnName, double value) throws SQLException {
	updateDouble(findColumn(columnName), value);
    }

    public void updateFloat(int index, float value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(new Float(value), index);
    }

    public void updateFloat(String columnName, float value) throws SQLException {
	updateFloat(findColumn(columnName), value);
    }

    public void updateInt(int index, int value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(new Integer(value), index);
    }

    public void updateInt(String columnName, int value) throws SQLException {
	updateInt(findColumn(columnName), value);
    }

    public void updateLong(int index, long value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(new Long(value), index);
    }

    public void updateLong(String columnName, long value) throws SQLException {
	updateLong(findColumn(columnName), value);
    }

    public void updateNull(int index) throws SQLException {
	checkUpdatePosition();
	// A stored null makes isNull report true, and insertRow leaves the column out of its map.
	rowData.setElementAt(null, index);
    }

    public void updateNull(String columnName) throws SQLException {
	updateNull(findColumn(columnName));
    }

    public void updateObject(int index, Object value) throws SQLException {
	checkUpdatePosition();
	byte[] b;
	// Byte arrays get the binary type byte in front.
	if (value instanceof byte[]) {
	    byte[] bytes = (byte[]) value;
	    b = new byte[bytes.length + 1];
	    b[0] = BlobColumn.BINARY_BLOB;
	    System.arraycopy(bytes, 0, b, 1, bytes.length);
	    value = b;
	}	
	rowData.setElementAt(value, index);
    }

    public void updateObject(int index, Object value, int scale) throws SQLException {
	// The scale argument has no effect.
	updateObject(index, value);
    }

    public void updateObject(String columnName, Object value) throws SQLException {
	updateObject(findColumn(columnName), value);
    }

    public void updateObject(String columnName, Object value, int scale) throws SQLException {
	updateObject(findColumn(columnName), value, scale);
    }

    public void updateRow() throws SQLException {
	checkPositioned();
	Table tbl = getUpdatableTable();

	// Must flesh out current row data with columns not in result.
	Vector v = new Vector(tbl.getColCount());
	tbl.getRow(table.getUnderlyingRow(currentRow), v);
	
        int count = metaData.getColumnCount();
        String name;
	Object o;
	int colIndex;
        for (int i = 1; i <= count; i++) {
	    name = metaData.getColumnName(i);
	    o = rowData.elementAt(i);
	    // Result columns are matched to table columns by name. A name the table lacks aborts the
	    // update before anything is written.
	    colIndex = tbl.getColIndex(name);
	    if (colIndex == -1) {
		throw new SQLException((new StringBuffer("Column ")).append(name).append(" not found in table ").append(tbl.getTableName()).toString());
	    }
	    v.setElementAt(o, colIndex);
	}

	// This would have been set by the call to getRow() above.
	v.setElementAt(new Integer(0), 0);
	// tbl.updateRow returns a row handle, which is stored as the new mapping for this result row
	// so later updates and deletes address it.
	table.setUnderlyingRow(currentRow, tbl.updateRow(table.getUnderlyingRow(currentRow), v, connection.transaction));
	// The result table gets the updated values too, so refreshRow and later fetches return them.
	table.writeRow(rowData, currentRow, null);	// the result keeps what it wrote
	connection.autoCommit();
    }

    public void updateShort(int index, short value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(new Short(value), index);
    }

    public void updateShort(String columnName, short value) throws SQLException {
	updateShort(findColumn(columnName), value);
    }

    public void updateString(int index, String value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(value, index);
    }

    public void updateString(String columnName, String value) throws SQLException {
	updateString(findColumn(columnName), value);
    }

    public void updateTime(int index, java.sql.Time value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(value, index);
    }

    public void updateTime(String columnName, java.sql.Time value) throws SQLException {
	updateTime(findColumn(columnName), value);
    }

    public void updateTimestamp(int index, java.sql.Timestamp value) throws SQLException {
	checkUpdatePosition();
	rowData.setElementAt(value, index);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp value) throws SQLException {
	updateTimestamp(findColumn(columnName), value);
    }

    /**
     * This method returns whether the last getXXX() call read a null value.
     *
     * @return true if the last call read null, else false.
     */
    public synchronized boolean wasNull() throws SQLException {
	// Reports the flag left by the last typed read through isNull. The trace is written before
	// checkOpen runs.
	trace(new StringBuffer("wasNull: ").append(wasNull).toString());
	checkOpen();
	return wasNull;
    }

    /**
     * Generic sneaky throw: T is inferred as an unchecked type at call sites, so a checked
     * SQLException passes through methods with no throws clause. The RuntimeException return type
     * lets callers write "throw rethrow(e)" to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Builds, rather than throws, the exception, so the one-line stubs below can write "throw
     * notImplemented()".
     */
    static SQLException notImplemented() {
	return new SQLException("Method not implemented");
    }

    public boolean isClosed() throws SQLException {
	return closed;
    }

    public int getHoldability() throws SQLException { throw notImplemented(); }
    public Reader getNCharacterStream(int index) throws SQLException { throw notImplemented(); }
    public Reader getNCharacterStream(String columnName) throws SQLException { throw notImplemented(); }
    public NClob getNClob(int index) throws SQLException { throw notImplemented(); }
    public NClob getNClob(String columnName) throws SQLException { throw notImplemented(); }
    public String getNString(String columnName) throws SQLException { throw notImplemented(); }
    public String getNString(int index) throws SQLException { throw notImplemented(); }
    public <T> T getObject(String columnName, Class<T> type) throws SQLException { throw notImplemented(); }
    public <T> T getObject(int index, Class<T> type) throws SQLException { throw notImplemented(); }
    public RowId getRowId(String columnName) throws SQLException { throw notImplemented(); }
    public RowId getRowId(int index) throws SQLException { throw notImplemented(); }
    public SQLXML getSQLXML(String columnName) throws SQLException { throw notImplemented(); }
    public SQLXML getSQLXML(int index) throws SQLException { throw notImplemented(); }
    public java.net.URL getURL(int index) throws SQLException { throw notImplemented(); }
    public java.net.URL getURL(String columnName) throws SQLException { throw notImplemented(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notImplemented(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notImplemented(); }
    public void updateArray(int index, Array value) throws SQLException { throw notImplemented(); }
    public void updateArray(String columnName, Array value) throws SQLException { throw notImplemented(); }
    public void updateAsciiStream(int index, InputStream stream) throws SQLException { throw notImplemented(); }
    public void updateAsciiStream(String columnName, InputStream stream) throws SQLException { throw notImplemented(); }
    public void updateAsciiStream(String columnName, InputStream stream, long length) throws SQLException { throw notImplemented(); }
    public void updateAsciiStream(int index, InputStream stream, long length) throws SQLException { throw notImplemented(); }
    public void updateBinaryStream(String columnName, InputStream stream) throws SQLException { throw notImplemented(); }
    public void updateBinaryStream(int index, InputStream stream) throws SQLException { throw notImplemented(); }
    public void updateBinaryStream(int index, InputStream stream, long length) throws SQLException { throw notImplemented(); }
    public void updateBinaryStream(String columnName, InputStream stream, long length) throws SQLException { throw notImplemented(); }
    public void updateBlob(String columnName, InputStream stream) throws SQLException { throw notImplemented(); }
    public void updateBlob(int index, InputStream stream) throws SQLException { throw notImplemented(); }
    public void updateBlob(String columnName, Blob value) throws SQLException { throw notImplemented(); }
    public void updateBlob(int index, Blob value) throws SQLException { throw notImplemented(); }
    public void updateBlob(String columnName, InputStream stream, long length) throws SQLException { throw notImplemented(); }
    public void updateBlob(int index, InputStream stream, long length) throws SQLException { throw notImplemented(); }
    public void updateCharacterStream(String columnName, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateCharacterStream(int index, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateCharacterStream(int index, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateCharacterStream(String columnName, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateClob(String columnName, Clob value) throws SQLException { throw notImplemented(); }
    public void updateClob(int index, Clob value) throws SQLException { throw notImplemented(); }
    public void updateClob(int index, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateClob(String columnName, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateClob(int index, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateClob(String columnName, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateNCharacterStream(int index, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateNCharacterStream(String columnName, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateNCharacterStream(String columnName, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateNCharacterStream(int index, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateNClob(String columnName, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateNClob(int index, Reader reader) throws SQLException { throw notImplemented(); }
    public void updateNClob(int index, NClob value) throws SQLException { throw notImplemented(); }
    public void updateNClob(String columnName, NClob value) throws SQLException { throw notImplemented(); }
    public void updateNClob(String columnName, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateNClob(int index, Reader reader, long length) throws SQLException { throw notImplemented(); }
    public void updateNString(String columnName, String value) throws SQLException { throw notImplemented(); }
    public void updateNString(int index, String value) throws SQLException { throw notImplemented(); }
    public void updateRef(int index, Ref value) throws SQLException { throw notImplemented(); }
    public void updateRef(String columnName, Ref value) throws SQLException { throw notImplemented(); }
    public void updateRowId(int index, RowId value) throws SQLException { throw notImplemented(); }
    public void updateRowId(String columnName, RowId value) throws SQLException { throw notImplemented(); }
    public void updateSQLXML(String columnName, SQLXML value) throws SQLException { throw notImplemented(); }
    public void updateSQLXML(int index, SQLXML value) throws SQLException { throw notImplemented(); }
}
