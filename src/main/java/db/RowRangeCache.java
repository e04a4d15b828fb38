package db;

/** Cached values of one column by row; cacheCondition CACHE_ROWS or CACHE_PERCENT of cacheAmount. */
class RowRangeCache {
	int cacheCondition, cacheAmount;

	void add(Object value, int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object get(int row) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
