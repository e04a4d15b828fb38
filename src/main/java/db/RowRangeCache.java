package db;

/** A column's values by row: the first cacheAmount rows (or percent), all for a table without a file. */
class RowRangeCache {
	int cacheCondition, cacheAmount;
	Column column;
	Object[] values = new Object[16];

	RowRangeCache(Column col) {
		column = col;
	}

	int limit() {
		Table t = column.table;
		if (t.raf == null || cacheCondition == Database.CACHE_PERCENT && cacheAmount >= 100)
			return Integer.MAX_VALUE;
		if (cacheCondition == Database.CACHE_ROWS) return cacheAmount;
		if (cacheCondition == Database.CACHE_PERCENT) return (int) ((t.rowCount + 1L) * cacheAmount / 100);
		return 0;
	}

	/** Keeps value for row when row is in range, else forgets any older value of it. */
	void add(Object value, int row) {
		if (row > limit()) value = null;
		else if (row >= values.length) {
			Object[] n = new Object[Math.max(row + 1, values.length * 2)];
			System.arraycopy(values, 0, n, 0, values.length);
			values = n;
		}
		if (row > 0 && row < values.length) values[row] = value;
	}

	Object get(int row) {
		return row > 0 && row < values.length ? values[row] : null;
	}
}
