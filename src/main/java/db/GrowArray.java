package db;

/** An int array that grows as values are added. */
class GrowArray {
	int[] values = new int[64];
	int count;

	void add(int v) {
		if (count == values.length) {
			int[] n = new int[count * 2];
			System.arraycopy(values, 0, n, 0, count);
			values = n;
		}
		values[count++] = v;
	}
}
