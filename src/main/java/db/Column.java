package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A column of a table: its place in the fixed-length record, its flags and default, and a cache
 * of its values by row.
 */
public abstract class Column {
	Table table;
	Database database;
	String name;
	int offset, length;
	boolean primaryKey, unique, nullAllowed = true, hasIdentity;
	Object defaultValue, nullValue;
	int type, sortMode;
	Integer columnId;
	RowRangeCache cache;
	long headerPosition;

	Column(Table table, String name, int length) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** The cached value, or null with table.rowData at the stored value (released by the caller). */
	Object getValue(int row) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	abstract boolean matches(int row, Object value, int op, boolean nulls) throws SQLException;

	abstract Object convert(Object obj);

	public abstract String toString(Object obj);

	abstract void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op);

	abstract int hashValue(Object val);

	public abstract boolean isNull(Object val);

	void readColumn(RandomAccessFile file) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void writeColumn(RandomAccessFile file) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void close(RandomAccessFile file) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void close() {
	}

	void drop() {
	}

	void adjustNext(Object val) {
	}

	void setFlag(int id, boolean on) {
		setFlagProperty(id, on);
	}

	void setFlagProperty(int id, boolean on) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void setParameter(int id, Object param) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void setValue(idbDataOutputStream out, int row, Object val, Transaction tx) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void onDelete(RandomAccessFile file, int row, Transaction tx) throws SQLException {
	}

	int getRowByValue(Object val, int start) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void setCacheCondition(int cond, int amount) {
		setCacheCondition(cond, amount, false);
	}

	void setCacheCondition(int cond, int amount, boolean loading) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	boolean isBlob() {
		return false;
	}

	boolean isNumericType() {
		return false;
	}

	public boolean isAutoIncrement() {
		return false;
	}

	public boolean isIndexed() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public boolean inPrimaryKey() {
		return primaryKey;
	}

	public Object nullValue() {
		return nullValue;
	}

	int getOffset() {
		return offset;
	}

	void setOffset(int n) {
		offset = n;
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public int getColID() {
		return columnId == null ? 0 : columnId.intValue();
	}

	public String getName() {
		return name;
	}

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}
}
