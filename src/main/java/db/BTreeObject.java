package db;

/** Rows that can be sorted: lt and swap take 0-based row numbers. */
public interface BTreeObject {
	boolean lt(int row1, int row2);

	void swap(int row1, int row2);
}
