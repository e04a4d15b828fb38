/*
 * Tests columns of each type on tables built directly through the Table API, mostly with a null
 * transaction. load builds a Database from the properties alone. build adds eleven columns in a
 * fixed order, so a table built again and opened from its file matches. row prepends a null for
 * the control column, and text renders a row through each column's toString. The tests cover
 * reading rows back after a reopen, unique and value checks, date and currency formats set by
 * properties, null-aware comparisons and an in-memory table.
 */
package db;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class ColumnTest extends DbCase {
	protected String props() {
		return null;
	}

	/** The properties alone, as a table built through the Table API needs them. */
	Database load(String props) throws Exception {
		Database db = new Database(url(props));
		db.loadProperties(prp);
		return db;
	}

	/** Columns of every type; the loading path builds them again before openFile. */
	static void build(Table t) throws SQLException {
		new ByteColumn(t, "b");
		// With flag 5 set, id values left out of a row read back as 1000, 1001 and 1002 in the
		// tests below.
		new IntegerColumn(t, "id").setFlag(5, true);
		// Parameter 4 is the default that s shows in rows where it is not given.
		new StringColumn(t, "s", 10).setParameter(4, "dflt");
		new LongColumn(t, "l").setFlag(3, true);
		new DateColumn(t, "d", null);
		new CurrencyColumn(t, "c", '$', 2);
		new FloatColumn(t, "f");
		new DoubleColumn(t, "x");
		new IndexColumn(t, "ix", 0);
		new BlobColumn(t, "bl", 0);
		// Flag 2 makes code refuse a value a live row already holds. Its length of 5 refuses
		// longer text.
		new Char1Column(t, "code", 5).setFlag(2, true);
	}

	static Vector row(Object... v) {
		Vector r = new Vector(Arrays.asList(v));
		// Element 0 is the control column, so values start at index 1, as getRow returns them.
		r.add(0, null);
		return r;
	}

	static String text(Table t, int r) throws SQLException {
		Vector v = new Vector();
		t.getRow(r, v);
		StringBuffer b = new StringBuffer();
		// Starting at 1 skips the control column. Null values print as NULL, as string two shows.
		for (int i = 1; i < v.size(); i++) b.append(((Column) t.columns.get(i)).toString(v.get(i))).append('|');
		return b.toString();
	}

	@Test
	public void rowsOfEveryTypeReadBackAfterReopen() throws Exception {
		Database db = load("");
		Table t = new Table("things", db, null);
		build(t);
		t.createFile(null, false);
		// Every value is given as text and converted by its column. For example, $12.34 is stored
		// as 1234 and the date as milliseconds, as the checks on v show.
		assertEquals(1, t.addRow(row("7", null, null, "123456789012", "2024-03-05", "$12.34", "1.5", "2.25",
			"42", "blob text", "abc"), null));
		Hashtable h = new Hashtable();
		h.put("l", Long.valueOf(5));
		assertEquals(2, t.addRow(h, null));
		String one = "7|1000|dflt|123456789012|2024-03-05|$12.34|1.5|2.25|42|blob text|abc|";
		// Row two gives only l, so id takes the next generated value and s its default.
		String two = "NULL|1001|dflt|5|NULL|NULL|NULL|NULL|NULL|NULL|NULL|";
		assertEquals(one, text(t, 1));
		assertEquals(two, text(t, 2));
		Vector v = new Vector();
		t.getRow(1, v);
		assertEquals(Integer.valueOf(7), v.get(1));
		// Month 2 is March in GregorianCalendar, so this is 2024-03-05 at midnight.
		assertEquals(new GregorianCalendar(2024, 2, 5).getTimeInMillis(), v.get(5));
		assertEquals(Long.valueOf(1234), v.get(6));
		assertEquals(Float.valueOf(1.5f), v.get(7));
		assertEquals(BlobColumn.STRING_BLOB, ((byte[]) v.get(10))[0]);
		t.close(false);
		// Removed from the database so that the table can be opened again by name.
		db.removeTable(t);

		// Built unnamed with the same columns, then openFile reads the file of things. The column
		// order of build must match.
		Table back = new Table(null, db, null);
		build(back);
		assertTrue(back.openFile("things"));
		assertEquals(2, back.getRowCount());
		assertEquals(one, text(back, 1));
		assertEquals(two, text(back, 2));
		h.put("code", "new");
		assertEquals(3, back.addRow(h, null));
		// Numbering goes on after the reopen: rows 1 and 2 used 1000 and 1001, so row 3 gets 1002.
		assertEquals(Integer.valueOf(1002), back.getColByRow("id", 3));
	}

	@Test
	public void refusesDuplicateUniqueAndBadValues() throws Exception {
		Table t = new Table("rules", load(""), null);
		build(t);
		t.createFile(null, false);
		Hashtable h = new Hashtable();
		h.put("l", Long.valueOf(1));
		h.put("code", "abc");
		t.addRow(h, null);
		// Row 1 holds abc, so the unique code column refuses it, and the message must name that
		// column.
		assertRefused(t, h, "code");
		h.put("code", "xyz");
		h.put("l", "not a number");
		assertRefused(t, h, "l");
		h.put("l", Long.valueOf(2));
		h.put("code", "toolong");
		// toolong has 7 characters, against code's length of 5.
		assertRefused(t, h, "code");
		// A deleted row's value is free again.
		t.deleteRow(1, null);
		h.put("code", "abc");
		// Refused adds used no row number, so this becomes row 2.
		assertEquals(2, t.addRow(h, null));
	}

	static void assertRefused(Table t, Hashtable h, String col) {
		try {
			t.addRow(h, null);
			fail("accepted " + h);
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("column " + col));
		}
	}

	@Test
	public void dateAndCurrencyFollowTheProperties() throws Exception {
		// With boundary 50, the two-digit year 24 becomes 2024 and 99 becomes 1999. Symbol # and
		// three decimals from the properties override the $ and 2 given to the constructor.
		Database db = load("dateFormat=dd-mmm-yy hh:nn\nmilleniumBoundary=50\ncurrencySymbol=#\ncurrencyDecimal=3\n");
		Table t = new Table("fmt", db, null);
		DateColumn d = new DateColumn(t, "d", null);
		CurrencyColumn c = new CurrencyColumn(t, "c", '$', 2);
		assertEquals(new GregorianCalendar(2024, 2, 5, 10, 30).getTimeInMillis(), d.convert("05-Mar-24 10:30"));
		assertEquals("05-Mar-99 00:00", d.toString(d.convert("5-mar-99")));
		// A day that does not exist, 31 February, converts to null instead of rolling into March.
		assertNull(d.convert("31-Feb-24"));
		GregorianCalendar now = new GregorianCalendar();
		// NOW converts to today's date at midnight.
		assertEquals(new GregorianCalendar(now.get(1), now.get(2), now.get(5)).getTimeInMillis(), d.convert("NOW"));
		assertEquals("#1.500", c.toString(c.convert("#1.5")));
		assertEquals("-#0.070", c.toString(c.convert(Double.valueOf(-0.07))));
	}

	@Test
	public void comparisonsTreatNullsByTheFlag() throws Exception {
		// The last argument decides how nulls compare: false makes two nulls fail code 1, and true
		// makes them pass.
		assertFalse(StringColumn.compare(Database.nullString, Database.nullString, 1, false));
		assertTrue(StringColumn.compare(Database.nullString, Database.nullString, 1, true));
		assertTrue(StringColumn.compare(Database.nullString, "a", 7, true));
		// Only the Database.nullString instance counts as null. A new String with the same text is
		// an ordinary value.
		assertFalse(StringColumn.compare(new String("NULL"), Database.nullString, 1, true));
		assertFalse(IntegerColumn.compare(Integer.MIN_VALUE, 5, 7, false));
		// Mixed boxed types compare by value, here an Integer against a Long.
		assertTrue(IntegerColumn.compare(3, Long.valueOf(5), 8, false));
		assertTrue(FloatColumn.compare(Float.valueOf(1.5f), Double.valueOf(1.5), 1, false));
		assertFalse(DoubleColumn.compare(Double.NaN, 1.0, 4, false));
		assertTrue(BlobColumn.compare(BlobColumn.bytes("b"), "a", 5, false));
	}

	@Test
	public void inMemoryTempTableKeepsEveryRowInTheCache() throws Exception {
		Database db = load("");
		// The absent tmp.tbl file shows that these arguments keep the table only in memory.
		Table t = new Table("tmp", db, true, false);
		new StringColumn(t, "s", 4);
		new BlobColumn(t, "bl", 0);
		t.createFile(null, false);
		for (int i = 0; i < 50; i++) t.addRow(row("r" + i, "b" + i), null);
		// Row 43 holds i = 42, since rows number from 1.
		assertEquals("r42|b42|", text(t, 43));
		assertFalse(file("tmp.tbl").exists());
	}
}
