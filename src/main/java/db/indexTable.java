package db;

import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/** An index over a base table's columns; its entries (base rows in value order) live in memory. */
class indexTable extends Table {
	Table base;
	Vector indexColumns;
	boolean unique;
	int[] rows = new int[64];
	int n;

	indexTable(Table base, Vector colNames, String name, boolean unique, Transaction tx) throws SQLException {
		super(checked(base, colNames, name), base.database, tx);
		this.base = base;
		this.unique = unique;
		indexColumns = new Vector();
		for (int i = 0; i < colNames.size(); i++)
			indexColumns.addElement(base.getColByName((String) colNames.elementAt(i)));
		tableType = INDEX_TABLE;
		// the column's UNIQ flag keeps the index's uniqueness in the catalog
		new IndexColumn(this, "BaseRow", 0).setFlag(2, unique);
		createFile(tx, false);
		saveCounts();
		// system indexes are activated by dbCreate once the indexes table exists
		if (database.indexesTable != null) activate(tx);
	}

	/** An index in memory only, over columns of a temp table (grouping). */
	indexTable(Table base, Vector cols) throws SQLException {
		super(base.database.nextTempName(), base.database, true, false);
		this.base = base;
		indexColumns = cols;
		build();
	}

	static String checked(Table base, Vector colNames, String name) throws SQLException {
		for (int i = 0; i < colNames.size(); i++)
			if (base.getColByName((String) colNames.elementAt(i)) == null)
				throw new SQLException("Column not found: " + colNames.elementAt(i) + " creating index " + name);
		return name;
	}

	indexTable(IdbVector row, Table cols, Integer id, Hashtable rowHash) {
		super(row, cols, id, rowHash);
		unique = getColByName("BaseRow").unique;
	}

	/** Lists the columns in the indexes table, builds the entries and joins the base table. */
	void activate(Transaction tx) {
		try {
			try {
				build();
			} catch (SQLException e) {
				dropTable(tx);
				throw e;
			}
			Hashtable h = new Hashtable();
			for (int i = 0; i < indexColumns.size(); i++) {
				h.put("TableID", tableId);
				h.put("ColID", ((Column) indexColumns.elementAt(i)).columnId);
				database.indexesTable.addRow(h, tx);
			}
		} catch (Throwable e) {
			throw Column.sneakyThrow(e);
		}
	}

	/** At open: finds the columns (indexes table rows, in order) and the base table, then builds. */
	void bind(Table indexes, Table cols, Table tables) throws SQLException {
		indexColumns = new Vector();
		for (int r = 1; r <= indexes.rowCount; r++) {
			if (indexes.rowDeleted(r) || !tableId.equals(indexes.getColByRow("TableID", r))) continue;
			Object cid = indexes.getColByRow("ColID", r);
			Column c = null;
			for (int k = 1; c == null && k <= cols.rowCount; k++) {
				if (cols.rowDeleted(k) || !cid.equals(cols.getColByRow("ColID", k))) continue;
				Table t = database.getTable(((Integer) cols.getColByRow("TableId", k)).intValue());
				if (t == null || base != null && t != base) break;
				base = t;
				c = t.getColByID((Integer) cid);
			}
			if (c == null) throw new SQLException("Index column " + cid + " not found");
			indexColumns.addElement(c);
		}
		if (base == null) throw new SQLException("Index has no columns");
		build();
		if (tableId.intValue() >= 1006 && raf != null) {
			try {
				raf.close();
			} catch (Exception e) {
			}
			raf = null;
			fd = null;
		}
	}

	/** Sorts the live rows of the base table into the entries and joins base.indexes. */
	void build() throws SQLException {
		base.indexes.removeElement(this);
		n = 0;
		for (int r = 1; r <= base.rowCount; r++)
			if (!base.rowDeleted(r)) {
				if (n == rows.length) grow();
				rows[n++] = r;
			}
		Integer[] s = new Integer[n];
		for (int i = 0; i < n; i++) s[i] = rows[i];
		java.util.Arrays.sort(s, (a, b) -> {
			try {
				return compare(a, b);
			} catch (SQLException e) {
				throw Column.sneakyThrow(e);
			}
		});
		for (int i = 0; i < n; i++) {
			rows[i] = s[i];
			if (i > 0 && unique && sameKey(rows[i - 1], rows[i]))
				throw new SQLException("Duplicate value in unique index " + tableName + ", row " + rows[i]);
		}
		base.indexes.addElement(this);
	}

	void grow() {
		int[] a = new int[n + 64 + (int) (n * database.indexLoad)];
		System.arraycopy(rows, 0, a, 0, n);
		rows = a;
	}

	/** Compares base rows a and b by the indexed values, then by row number. */
	int compare(int a, int b) throws SQLException {
		for (int i = 0; i < indexColumns.size(); i++) {
			Column c = (Column) indexColumns.elementAt(i);
			int k = compare(c, a, c.getValue(b));
			if (k != 0) return k;
		}
		return a - b;
	}

	int compare(Column c, int row, Object v) throws SQLException {
		return c.matches(row, v, Search.op_lt, true) ? -1 : c.matches(row, v, Search.op_eq, true) ? 0 : 1;
	}

	boolean sameKey(int a, int b) throws SQLException {
		for (int i = 0; i < indexColumns.size(); i++) {
			Column c = (Column) indexColumns.elementAt(i);
			Object v = c.getValue(b);
			if (c.isNull(v) || compare(c, a, v) != 0) return false;
		}
		return true;
	}

	/** First entry index (0-based) whose values are above (after true) or not below the values. */
	int search(Vector values, boolean after) throws SQLException {
		int lo = 0, hi = n;
		while (lo < hi) {
			int m = (lo + hi) >>> 1, k = 0;
			for (int i = 0; k == 0 && i < values.size(); i++) {
				Column c = (Column) indexColumns.elementAt(i);
				Object v = values.elementAt(i);
				k = compare(c, rows[m], v == null ? c.nullValue() : v);
			}
			if (k < 0 || k == 0 && after) lo = m + 1;
			else hi = m;
		}
		return lo;
	}

	/** Positions {lo, hi} of the entries equal to values (a prefix), to the end unless exact; none: hi < lo. */
	int[] lookup(Vector values, boolean exact) throws SQLException {
		int lo = search(values, false);
		return new int[] {lo + 1, exact ? search(values, true) : n};
	}

	/** The base row number of the entry at position pos (1..n). */
	int rowAt(int pos) {
		return rows[pos - 1];
	}

	/** Search reports each returned row; the entries are all in memory, so there is nothing to fetch. */
	void use(int pos) {
	}

	int getFieldPosition(int row) {
		return (int) dataStart + (row - 1) * recordLength;
	}

	int getFieldLength(int row) {
		return recordLength;
	}

	/** The first entry (0-based) not below base row row. */
	int place(int row) throws SQLException {
		int lo = 0, hi = n;
		while (lo < hi) {
			int m = (lo + hi) >>> 1;
			if (compare(rows[m], row) < 0) lo = m + 1;
			else hi = m;
		}
		return lo;
	}

	/** Enters a base row just written; a unique index refuses a duplicate, deleting the row. */
	void addEntry(int row) {
		try {
			int lo = place(row);
			Transaction tx = base.lockCount > 0 ? base.transaction : null;
			// a rollback (logging off) puts rows back without checks
			if (unique && (tx == null || tx.logging)
				&& (lo > 0 && sameKey(rows[lo - 1], row) || lo < n && sameKey(rows[lo], row))) {
				base.deleteRow(row, tx);
				throw new SQLException("Duplicate value in unique index " + tableName);
			}
			if (n == rows.length) grow();
			System.arraycopy(rows, lo, rows, lo + 1, n - lo);
			rows[lo] = row;
			n++;
		} catch (Throwable e) {
			throw Column.sneakyThrow(e);
		}
	}

	/** Removes a base row about to be deleted (its values are still readable). */
	void removeEntry(int row) {
		try {
			int lo = place(row);
			if (lo >= n || rows[lo] != row)
				for (lo = 0; lo < n && rows[lo] != row; lo++);
			if (lo == n) return;
			System.arraycopy(rows, lo + 1, rows, lo, n - lo - 1);
			n--;
		} catch (Throwable e) {
			throw Column.sneakyThrow(e);
		}
	}

	/** True if cols are this index's columns, in order. */
	boolean hasColumns(Vector cols) {
		return cols.equals(indexColumns);
	}

	/** Leaves the base table's indexes and the indexes table, then drops the file and catalog rows. */
	public synchronized void dropTable(Transaction tx) throws SQLException {
		if (base != null && base.indexes != null) base.indexes.removeElement(this);
		Table ix = database.indexesTable;
		for (int r = 1; ix != null && tableId != null && r <= ix.rowCount; r++)
			if (!ix.rowDeleted(r) && tableId.equals(ix.getColByRow("TableID", r))) ix.deleteRow(r, tx);
		super.dropTable(tx);
	}

	/** Indexes of ID 1006 and above keep their file closed between saves. */
	void saveCounts() {
		if (raf != null) {
			super.saveCounts();
			return;
		}
		try {
			raf = new RandomAccessFile(tableFile, "rw");
			fd = raf.getFD();
			super.saveCounts();
			raf.close();
		} catch (Throwable e) {
			throw Column.sneakyThrow(e);
		} finally {
			raf = null;
			fd = null;
		}
	}
}
