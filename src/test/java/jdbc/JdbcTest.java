/*
 * Exercises the driver through the standard java.sql interfaces. Before every test, connect opens
 * a connection and a plain statement and fills table t with ids 1 to 5 and names n1 to n5; each
 * test then works on that shared state, and close releases the connection afterwards. The tests
 * cover plain execution and update counts, scrolling cursors, typed getters and metadata,
 * updatable result sets, transactions, connections sharing one database, and the error messages
 * the driver raises. The fails helper checks both that an SQLException is thrown and that its
 * message holds a given fragment.
 */
package jdbc;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigDecimal;
import java.sql.*;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

public class JdbcTest extends db.DbCase {
    Connection c;
    Statement s;

    /**
     * Supplies no property text of its own; tests that need settings pass them through url
     * instead.
     */
    protected String props() {
	return null;
    }

    /**
     * Runs before each test, so every test starts from the same five rows; asserting on each
     * insert confirms that the driver reports an update count of exactly one.
     */
    @Before public void connect() throws Exception {
	c = DriverManager.getConnection(url(""));
	s = c.createStatement();
	s.executeUpdate("CREATE TABLE t (id INT, name CHAR(10))");
	for (int i = 1; i <= 5; i++) {
	    assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'n" + i + "')"));
	}
    }

    @After public void close() throws Exception {
	c.close();
    }

    /**
     * execute returns false for an update and leaves getUpdateCount at the rows touched (ids 4 and
     * 5, so 2) with no result set; for a query it returns true and getUpdateCount becomes -1.
     */
    @Test public void connectCreateInsertQuery() throws Exception {
	assertEquals("1 2 3 4 5", rows(c, "SELECT id FROM t"));
	assertFalse(s.execute("UPDATE t SET name = 'x' WHERE id > 3"));
	assertEquals(2, s.getUpdateCount());
	assertNull(s.getResultSet());
	assertTrue(s.execute("SELECT name FROM t WHERE id = 4"));
	assertEquals(-1, s.getUpdateCount());
	ResultSet r = s.getResultSet();
	assertTrue(r.next());
	// The CHAR(10) value comes back as x, without trailing padding.
	assertEquals("x", r.getString("name"));
	assertFalse(r.next());
	assertEquals(1, s.executeUpdate("DELETE FROM t WHERE id = 5"));
	assertEquals("1 2 3 4", rows(c, "SELECT id FROM t"));
    }

    /**
     * Walks the cursor through every positioning call on rows 1 to 5: absolute(-2) lands on the
     * second from last (4), relative(-3) from row 4 reaches row 1, and moving past either end
     * returns false and leaves the cursor before the first or after the last row.
     */
    @Test public void navigation() throws Exception {
	ResultSet r = s.executeQuery("SELECT id FROM t");
	assertTrue(r.isBeforeFirst());
	assertFalse(r.previous());
	assertTrue(r.next());
	assertEquals(1, r.getInt(1));
	assertTrue(r.absolute(4));
	assertEquals(4, r.getInt(1));
	assertTrue(r.previous());
	assertEquals(3, r.getRow());
	assertTrue(r.relative(2));
	assertTrue(r.isLast());
	assertTrue(r.absolute(-2));
	assertEquals(4, r.getInt(1));
	assertTrue(r.relative(-3));
	assertTrue(r.isFirst());
	assertFalse(r.relative(-1));
	assertTrue(r.isBeforeFirst());
	assertFalse(r.relative(-1));	// past the first row it stays before it
	assertTrue(r.isBeforeFirst());
	assertTrue(r.last());
	assertEquals(5, r.getInt(1));
	assertTrue(r.first());
	assertEquals(1, r.getInt(1));
	r.afterLast();
	assertTrue(r.isAfterLast());
	// getRow reports 0 when the cursor is not on a row.
	assertEquals(0, r.getRow());
	assertFalse(r.next());
	assertTrue(r.previous());
	assertEquals(5, r.getInt(1));
	r.beforeFirst();
	assertTrue(r.next());
	assertEquals(1, r.getInt(1));
	assertFalse(r.absolute(9));
	assertTrue(r.isAfterLast());
    }

    /**
     * Creates one column of each listed type, fills one full row and one row with only i set, then
     * checks the JDBC type each column maps to, lookup by name, every getter on the full row and
     * null handling on the sparse one.
     */
    @Test public void gettersAndMetaData() throws Exception {
	s.executeUpdate("CREATE TABLE a (b BYTE, i INT, s CHAR(10), l LONG, d DATE, c CURRENCY, "
	    + "f FLOAT, x DOUBLE, bl BINARY, s1 CHAR1(5))");
	s.executeUpdate("INSERT INTO a VALUES (7, 42, 'yes', 1234567890123, '2024-03-05', 12.34, "
	    + "1.5, 2.25, 'abc', 'one')");
	s.executeUpdate("INSERT INTO a (i) VALUES (0)");
	ResultSet r = s.executeQuery("SELECT * FROM a");
	ResultSetMetaData m = r.getMetaData();
	assertEquals(10, m.getColumnCount());
	// Expected types by position: BYTE as TINYINT, CURRENCY as DECIMAL, FLOAT as REAL, BINARY as
	// LONGVARBINARY, and both CHAR and CHAR1 as VARCHAR.
	int[] types = {Types.TINYINT, Types.INTEGER, Types.VARCHAR, Types.BIGINT, Types.DATE,
	    Types.DECIMAL, Types.REAL, Types.DOUBLE, Types.LONGVARBINARY, Types.VARCHAR};
	String[] names = {"b", "i", "s", "l", "d", "c", "f", "x", "bl", "s1"};
	for (int i = 1; i <= 10; i++) {
	    assertEquals(names[i - 1], m.getColumnName(i).toLowerCase());
	    assertEquals(types[i - 1], m.getColumnType(i));
	    assertEquals(i, r.findColumn(names[i - 1]));
	}
	assertTrue(r.next());
	assertEquals(7, r.getByte(1));
	assertEquals(7, r.getByte("b"));
	assertEquals(42, r.getShort(2));
	assertEquals(42, r.getShort("i"));
	assertEquals(42, r.getInt(2));
	assertEquals(42, r.getInt("i"));
	// getBoolean is true both for the nonzero number in i and for the string yes in s.
	assertTrue(r.getBoolean(2));
	assertTrue(r.getBoolean("s"));
	assertFalse(r.wasNull());
	assertEquals("yes", r.getString(3));
	assertEquals("yes", r.getString("s"));
	assertEquals(1234567890123L, r.getLong(4));
	assertEquals(1234567890123L, r.getLong("l"));
	assertEquals("2024-03-05", r.getDate(5).toString());
	assertEquals("2024-03-05", r.getDate("d").toString());
	// The DATE column read as Time, Timestamp or Object must give the same millisecond value as
	// getDate.
	long t = r.getDate(5).getTime();
	assertEquals(t, r.getTime(5).getTime());
	assertEquals(t, r.getTime("d").getTime());
	assertEquals(t, r.getTimestamp(5).getTime());
	assertEquals(t, r.getTimestamp("d").getTime());
	assertEquals(t, ((Date) r.getObject("d")).getTime());
	// The currency text carries a dollar sign and two decimals, while getLong on the same column
	// gives 1234, the stored 12.34 without its decimal point.
	assertEquals("$12.34", r.getString("c"));
	assertEquals(1234, r.getLong(6));
	assertEquals("one", r.getString("s1"));
	assertEquals(1.5f, r.getFloat(7), 0);
	assertEquals(1.5f, r.getFloat("f"), 0);
	assertEquals(2.25, r.getDouble(8), 0);
	assertEquals(2.25, r.getDouble("x"), 0);
	assertEquals(new BigDecimal("2.25"), r.getBigDecimal(8));
	assertEquals(new BigDecimal("2.25"), r.getBigDecimal("x"));
	assertEquals(new BigDecimal("2.25"), r.getBigDecimal(8, 2));
	assertEquals(new BigDecimal("2.25"), r.getBigDecimal("x", 2));
	assertEquals(42, r.getObject(2));
	assertEquals(2.25, r.getObject("x"));
	// getObject on the BINARY column returns the text abc, yet getBytes and getBinaryStream both
	// yield 6 bytes for those 3 characters.
	assertEquals("abc", r.getObject(9));
	assertEquals(6, r.getBytes(9).length);
	assertEquals(6, r.getBytes("bl").length);
	assertEquals(6, r.getBinaryStream(9).available());
	assertEquals(6, r.getBinaryStream("bl").available());
	assertTrue(r.next());
	// The second row has only i set, so every other column must read as SQL null through both
	// getObject and getString, with wasNull true.
	for (int i = 1; i <= 10; i++) {
	    if (i == 2) continue;
	    assertNull(r.getObject(i));
	    assertTrue(r.wasNull());
	    assertNull(r.getString(names[i - 1]));
	}
	// Primitive getters return 0 or false for null; wasNull tells that apart from a real zero,
	// which is why getBoolean on i, holding 0, leaves wasNull false.
	assertEquals(0, r.getInt("b"));
	assertTrue(r.wasNull());
	assertNull(r.getDate("d"));
	assertNull(r.getBytes("bl"));
	assertFalse(r.getBoolean("i"));
	assertFalse(r.wasNull());
    }

    /**
     * Edits through a scroll-insensitive updatable result: updateRow writes only the columns the
     * result selects, insertRow adds a row whose unset columns stay null, and deleteRow removes
     * the current row; the final dump shows the combined effect.
     */
    @Test public void updatableResults() throws Exception {
	s.executeUpdate("CREATE TABLE u (id INT, name CHAR(10), qty INT, k INT AUTO_INCREMENT)");
	s.executeUpdate("INSERT INTO u (id, name, qty) VALUES (1, 'a', 10)");
	s.executeUpdate("INSERT INTO u (id, name, qty) VALUES (2, 'b', 20)");
	s.executeUpdate("INSERT INTO u (id, name, qty) VALUES (3, 'c', 30)");
	Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
	// The filtered result's row 1 is row 3 of the table: qty, outside the result, stays 30.
	ResultSet r = st.executeQuery("SELECT id, name FROM u WHERE id > 2");
	assertTrue(r.next());
	r.updateString("name", "c2");
	r.updateRow();
	r.updateString("name", "cc");	// a second update replaces the first
	r.updateRow();
	// The failing statement runs on the other Statement between the updates and must not roll back
	// the changes already made to row 3.
	fails("not found", () -> s.executeUpdate("INSERT INTO u (nosuch) VALUES (1)"));	// undoes only itself
	r.moveToInsertRow();
	r.updateInt(1, 4);
	r.updateString("name", "d");
	r.insertRow();
	r.moveToCurrentRow();
	r.close();
	r = st.executeQuery("SELECT id FROM u WHERE id = 1");
	assertTrue(r.next());
	r.deleteRow();
	r = s.executeQuery("SELECT id, name, qty FROM u ORDER BY id");
	StringBuilder b = new StringBuilder();
	while (r.next()) b.append(r.getString(1) + r.getString(2) + r.getString(3) + " ");
	// The inserted row has no qty, so getString gives null, concatenation turns it into the text
	// null, and replace strips it.
	assertEquals("2b20 3cc30 4d", b.toString().trim().replace("null", ""));
	assertEquals("1002", rows(c, "SELECT k FROM u WHERE id = 3"));	// an update keeps it
    }

    /**
     * Ordered by id descending, the second row is id 4; refreshRow must return the written name,
     * and after moving away and back, changing id to 44 must keep the name four.
     */
    @Test public void updateRowKeepsWhatItWrote() throws Exception {
	ResultSet r = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
	    .executeQuery("SELECT id, name FROM t WHERE id >= 2 ORDER BY id DESC");
	assertTrue(r.next() && r.next());
	r.updateString("name", "four");
	r.updateRow();
	r.refreshRow();
	assertEquals("four", r.getString(2));
	assertTrue(r.next() && r.previous());
	r.updateInt("id", 44);
	r.updateRow();
	// Ids above 3 other than 5 leave only the edited row, showing that neither update was lost.
	assertEquals("44,four", rows(c, "SELECT id, name FROM t WHERE id > 3 AND id <> 5"));
    }

    /**
     * updateNull is visible to getDate and wasNull before updateRow, and cancelRowUpdates discards
     * it so the stored date is read again.
     */
    @Test public void updatesFromStreamsNullAndCancel() throws Exception {
	s.executeUpdate("CREATE TABLE b (d DATE, s CHAR(20), bl BINARY)");
	s.executeUpdate("INSERT INTO b VALUES ('2024-03-05', 'x', 'y')");
	ResultSet r = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT * FROM b");
	assertTrue(r.next());
	r.updateNull("d");
	assertNull(r.getDate("d"));
	assertTrue(r.wasNull());
	r.cancelRowUpdates();
	assertEquals("2024-03-05", r.getDate("d").toString());
	// streams that deliver their content in parts
	r.updateBinaryStream("bl", new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes())), 4);
	// The FilterReader caps each read at 2 characters, so hello needs three reads (2, 2, 1) and
	// the driver has to keep reading until the given length is filled.
	r.updateCharacterStream("s", new FilterReader(new StringReader("hello")) {
	    public int read(char[] b, int off, int n) throws IOException { return super.read(b, off, Math.min(n, 2)); }
	}, 5);
	r.updateRow();
	r = s.executeQuery("SELECT s, bl FROM b");
	assertTrue(r.next());
	assertEquals("hello", r.getString(1));
	assertEquals("abcd", new String(r.getBytes(2)));
    }

    /**
     * Putting non-numeric text into INT id makes updateRow throw; the row must stay current and
     * accept a valid retry, and the final query shows id 2 replaced by 21 with no stray row.
     */
    @Test public void refusedUpdateRowLeavesItsRow() throws Exception {
	ResultSet r = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT id FROM t WHERE id = 2");
	assertTrue(r.next());
	r.updateString("id", "abc");
	fails("", r::updateRow);
	r.updateInt("id", 21);
	r.updateRow();
	assertEquals("21", rows(c, "SELECT id FROM t WHERE id = 2 OR id = 21"));
    }

    /**
     * Rollback undoes both the insert of 6 and the delete of 1, a rollback after commit leaves 7
     * in place, and turning auto-commit back on commits 8, so the rollback that follows has
     * nothing to undo.
     */
    @Test public void rollbackWithoutAutoCommit() throws Exception {
	assertTrue(c.getAutoCommit());
	c.setAutoCommit(false);
	assertFalse(c.getAutoCommit());
	s.executeUpdate("INSERT INTO t VALUES (6, 'n6')");
	s.executeUpdate("DELETE FROM t WHERE id = 1");
	assertEquals("2 3 4 5 6", rows(c, "SELECT id FROM t"));
	c.rollback();
	assertEquals("1 2 3 4 5", rows(c, "SELECT id FROM t"));
	s.executeUpdate("INSERT INTO t VALUES (7, 'n7')");
	c.commit();
	c.rollback();
	s.executeUpdate("INSERT INTO t VALUES (8, 'n8')");
	c.setAutoCommit(true);   // commits the work so far
	c.rollback();
	assertEquals("1 2 3 4 5 7 8", rows(c, "SELECT id FROM t"));
    }

    /**
     * Two connections to one url share a single Database whose open count follows them. Closing c2
     * closes its result set but keeps the database; closing the last connection makes getDatabase
     * return null, yet reconnecting finds the rows again.
     */
    @Test public void connectionsShareTheDatabase() throws Exception {
	Connection c2 = DriverManager.getConnection(url);
	db.Database d = db.Database.getDatabase(url);
	assertSame(d, ((idbConnection) c2).database);
	assertSame(d, ((idbConnection) c).database);
	assertEquals(2, d.getOpenCount());
	assertEquals("1 2 3 4 5", rows(c, "SELECT id FROM t"));
	ResultSet r = c2.createStatement().executeQuery("SELECT id FROM t");
	c2.close();
	assertTrue(c2.isClosed());
	assertTrue(r.isClosed());
	assertSame(d, db.Database.getDatabase(url));
	assertEquals("1 2 3 4 5", rows(c, "SELECT id FROM t"));
	c.close();
	assertNull(db.Database.getDatabase(url));
	c = DriverManager.getConnection(url);
	assertEquals("1 2 3 4 5", rows(c, "SELECT id FROM t"));
    }

    /**
     * An empty message matches any exception text; the message also labels the assertion when it
     * fails.
     */
    static void fails(String message, ThrowingRunnable r) {
	assertTrue(message, assertThrows(SQLException.class, r).getMessage().contains(message));
    }

    /**
     * Checks the rejection paths in turn: connect returns null for another driver's URL,
     * executeQuery rejects statements without results and executeUpdate those with them, cursor
     * calls fail before next, a join is not updatable, and closing the statement and then the
     * connection closes their result sets and blocks later calls.
     */
    @Test public void errors() throws Exception {
	assertNull(new idbDriver().connect("jdbc:other:x", null));
	// Appending .missing to url must make connecting fail with a message about properties.
	fails("properties", () -> DriverManager.getConnection(url + ".missing"));
	fails("no results", () -> s.executeQuery("DELETE FROM t WHERE id = 9"));
	fails("gave results", () -> s.executeUpdate("SELECT id FROM t"));
	fails("", () -> s.executeUpdate("SELEKT nothing"));
	ResultSet r = s.executeQuery("SELECT id FROM t");
	fails("No rows fetched", () -> r.getInt(1));
	fails("Not positioned", () -> r.deleteRow());
	fails("Column not found", () -> r.findColumn("nope"));
	fails("not implemented", () -> r.getArray(1));
	ResultSet j = c.createStatement().executeQuery("SELECT a.id FROM t a, t b WHERE a.id = b.id");
	j.next();
	fails("not updatable", () -> j.deleteRow());
	s.close();
	assertTrue(r.isClosed());
	fails("Statement is closed", () -> s.execute("SELECT id FROM t"));
	c.close();
	assertTrue(j.isClosed());
	fails("Connection is closed", () -> c.createStatement());
	fails("Connection is closed", () -> c.commit());
    }
}
