package db;

import java.util.Vector;

/** A row of a table as a Vector, with typed getters. */
public class IdbVector extends Vector {
	public IdbVector(Table table) {
		super(table.getColCount());
	}

	public Integer getIntegerAt(int i) {
		return (Integer) elementAt(i);
	}

	public int getIntAt(int i) {
		return ((Number) elementAt(i)).intValue();
	}

	public String getStringAt(int i) {
		return (String) elementAt(i);
	}
}
