package db;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A column of a table: its place in the fixed-length record, its flags and default, and a cache
 * of its values by row. Each type has its own null marker (nullValue).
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
		this.table = table;
		database = table.database;
		this.name = name;
		this.length = length;
		cache = new RowRangeCache(this);
		table.addColumn(this);
	}

	/** The cached value, else what read() reads (cached); null leaves table.rowData at it for the subclass. */
	Object getValue(int row) throws SQLException {
		Object v = cache.get(row);
		if (v != null) return v;
		if (table.raf == null && table.bulkBuffer == null) return nullValue;
		table.seekRow(row, offset);
		try {
			v = read(table.rowData);
		}
		catch (IOException e) {
			table.signalCache();
			throw new SQLException("IO problem: " + e.toString());
		}
		if (v != null) {
			table.signalCache();
			cache.add(v, row);
		}
		return v;
	}

	/** The stored value at in, or null when the subclass reads it itself (LongColumn). */
	Object read(DataInputStream in) throws IOException {
		return null;
	}

	boolean matches(int row, Object value, int op, boolean nulls) throws SQLException {
		return compareTo(getValue(row), value, op, nulls);
	}

	/** The type's static compare; numbers compare as longs unless overridden. */
	boolean compareTo(Object a, Object b, int op, boolean nulls) throws SQLException {
		return LongColumn.compareValues(a, b, op, nulls);
	}

	/**
	 * Applies op, a Search operator code, to c, the sign of a compared with b. Unless
	 * nulls is set a null fails every test; with it a null equals a null and sorts first.
	 */
	static boolean test(boolean na, boolean nb, int c, int op, boolean nulls) throws SQLException {
		if (na || nb) {
			if (!nulls) return false;
			c = na == nb ? 0 : na ? -1 : 1;
		}
		switch (op) {
		case Search.op_eq: return c == 0;
		case Search.op_neq: return c != 0;
		case Search.op_gt: return c > 0;
		case Search.op_geq: return c >= 0;
		case Search.op_lt: return c < 0;
		case Search.op_leq: return c <= 0;
		}
		throw new SQLException("Internal error: undefined operation: " + op, "XOPEN?");
	}

	/** Converts obj to this type: the null marker for null, a plain null when it cannot. */
	abstract Object convert(Object obj);

	public String toString(Object obj) {
		return isNull(obj) ? "NULL" : obj.toString();
	}

	abstract void writeValue(idbDataOutputStream out, Object val, Transaction tx, int op);

	public abstract boolean isNull(Object val);

	// The header: type, then what writeHeader of a subclass adds. Fixed size, so close(raf) can
	// rewrite it in place.
	void readColumn(RandomAccessFile file) throws IOException {
		headerPosition = file.getFilePointer();
		readHeader(file);
	}

	void writeColumn(RandomAccessFile file) throws IOException {
		headerPosition = file.getFilePointer();
		writeHeader(file);
	}

	void close(RandomAccessFile file) throws IOException {
		file.seek(headerPosition);
		writeHeader(file);
	}

	void readHeader(RandomAccessFile file) throws IOException {
		file.readInt();
	}

	void writeHeader(RandomAccessFile file) throws IOException {
		file.writeInt(type);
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

	/** 1 primary key (not null too), 2 unique, 3 not null; auto-increment (5) is the subclass's. */
	void setFlagProperty(int id, boolean on) {
		switch (id) {
		case 1:
			primaryKey = on;
			if (on) nullAllowed = false;
			break;
		case 2:
			unique = on;
			break;
		case 3:
			nullAllowed = !on;
		}
	}

	/** 4 the default (a String is kept and converted at each use, so NOW stays current). */
	void setParameter(int id, Object param) {
		if (id == 4) setDefault(param);
	}

	void setDefault(Object param) {
		if (param instanceof String && !isAutoIncrement() && convert(param) == null)
			throw new NumberFormatException(param.toString());
		defaultValue = param;
	}

	/**
	 * Converts val, applies the default, checks NOT NULL and UNIQUE / PRIMARY KEY against the other
	 * live rows, caches the value for row and writes it at out.count.
	 */
	void setValue(idbDataOutputStream out, int row, Object val, Transaction tx) throws SQLException {
		Object v = convert(val);
		if (v == null) throw new SQLException("Invalid value for column " + name + ": " + val);
		if (isNull(v) && defaultValue != null) v = convert(defaultValue);
		if (isNull(v)) {
			if (!nullAllowed) throw new SQLException("Null value in column " + name + ", which is NOT NULL");
		}
		else if (unique || primaryKey) {
			// a one-column index gives the equal rows; it may hold row itself or a deleted row
			indexTable ix = table.findIndex(this);
			boolean dup = false;
			if (ix == null)
				for (int r = getRowByValue(v, 0); r != 0 && !dup; r = getRowByValue(v, r)) dup = r != row;
			else
				for (int[] p = ix.lookup(new java.util.Vector(java.util.List.of(v)), true); p[0] <= p[1] && !dup; p[0]++)
					dup = ix.rowAt(p[0]) != row && !table.rowDeleted(ix.rowAt(p[0]));
			if (dup) throw new SQLException("Duplicate value in column " + name + ": " + toString(v));
		}
		writeValue(out, v, tx, 0);
		cache.add(v, row);
	}

	void onDelete(RandomAccessFile file, int row, Transaction tx) throws SQLException {
	}

	/** The first live row after start whose value equals val, or 0. */
	int getRowByValue(Object val, int start) throws SQLException {
		for (int r = start + 1; r <= table.rowCount; r++)
			if (!table.rowDeleted(r) && matches(r, val, Search.op_eq, false)) return r;
		return 0;
	}

	void setCacheCondition(int cond, int amount) {
		setCacheCondition(cond, amount, false);
	}

	void setCacheCondition(int cond, int amount, boolean loading) {
		cache.cacheCondition = cond;
		cache.cacheAmount = amount;
	}

	public boolean isAutoIncrement() {
		return false;
	}

	public boolean isIndexed() {
		return table.findIndex(this) != null;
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

	/** The number a JDBC getter reads from a stored value v (not null). */
	public Object amount(Object v) {
		return v;
	}

	static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
