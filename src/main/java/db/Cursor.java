package db;

import java.sql.SQLException;
import java.util.Vector;

/** Steps one table's rows into rowPos[slot]: 1..rowCount, or index positions lo..hi for an = condition. */
class Cursor {
	Table table;
	String alias;
	indexTable index;
	int lo, hi, pos;
	int[] rowPos;
	int slot;
	boolean exhausted, outer, assigned;
	Cursor from;        // the cursor an index condition takes its value from
	Column fromCol;

	Cursor(Table table, int[] rowPos, int i) {
		this.table = table;
		this.rowPos = rowPos;
		slot = i;
		alias = table.getTableName();
	}

	/** Steps to the next live row and returns it, or 0 when done; the next call starts over. */
	int next() throws SQLException {
		if (exhausted) {
			exhausted = false;
			pos = 0;
		}
		if (pos == 0 && from != null) {
			if (rowPos[from.slot] == 0) {	// the other cursor has no row yet
				exhausted = true;
				return rowPos[slot] = 0;
			}
			lookup(fromCol.getValue(rowPos[from.slot]));
		}
		while (true) {
			pos = pos == 0 ? (index == null ? 1 : lo) : pos + 1;
			if (pos > (index == null ? table.getRowCount() : hi) || pos < 1) {
				exhausted = true;
				pos = 0;
				return rowPos[slot] = 0;
			}
			int r = index == null ? pos : index.rowAt(pos);
			if (r > 0 && !table.rowDeleted(r))
				return rowPos[slot] = r;
		}
	}

	int state() {
		return exhausted ? 0 : 1;
	}

	void setRow(int r) {
		rowPos[slot] = r;
	}

	/** Puts the cursor it takes values from, then this one, in order from slot n down. */
	int assign(int n, int[] order) {
		if (assigned)
			return n + 1;
		assigned = true;
		if (from != null)
			n = from.assign(n, order) - 1;
		order[n] = slot;
		return n;
	}

	/** Uses an index for col = value, where value may be another cursor's row (its column other). */
	void addCondition(Column col, Object value, int op, Column other, Search search) throws SQLException {
		if (op != Search.op_eq || index != null)
			return;
		indexTable ix = table.findIndex(col);
		if (ix == null)
			return;
		if (value instanceof Cursor) {
			if (((Cursor) value).from == this)
				return;
			from = (Cursor) value;
			fromCol = other;
			index = ix;
			return;
		}
		value = expression.cast(value, col.getType(), col);
		if (col.isNull(value))
			return;
		index = ix;
		lookup(value);
	}

	void lookup(Object value) throws SQLException {
		Vector v = new Vector(1);
		v.addElement(value);
		int[] r = index.lookup(v, true);
		lo = r[0];
		hi = r[1];
	}

	/** Drops the index narrowing (the conditions are under OR). */
	void clearMatch() {
		index = null;
		from = null;
		pos = 0;
	}

	boolean isOuter() {
		return outer;
	}

	void markOuter() {
		outer = true;
	}
}
