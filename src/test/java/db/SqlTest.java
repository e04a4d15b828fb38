/*
 * Runs single-table statements through DbCase.x and q. It covers CREATE with each column type and
 * option, INSERT with defaults and refusals, WHERE tests, UPDATE and DELETE, CURRENCY arithmetic,
 * comparisons across types, commit and rollback, parameters and results kept on disk. fruit builds
 * a four-row table with NULLs in v and d that several tests share. props picks the properties by
 * test name, so only the Disk test writes result files and a trace.
 */
package db;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Vector;
import org.junit.Test;

public class SqlTest extends DbCase {
	protected String props() {
		// Only a method whose name contains Disk gets the results-on-disk, export and trace lines;
		// the trace file goes in the temp folder.
		return test.getMethodName().contains("Disk") ? "resultsOnDisk=1\nexportSQL=1\ntraceLevel=2048\ntraceFile="
			+ path("trace.txt") + "\n" : "";
	}

	void fruit() throws Exception {
		// The last two inserts leave columns out: cherry has v and d NULL, and Apricot has d NULL.
		x("CREATE TABLE s (id INT PRIMARY KEY, name CHAR(10), v DOUBLE, d DATE)");
		x("INSERT INTO s VALUES (1, 'apple', 1.5, '2020-01-05')");
		x("INSERT INTO s VALUES (2, 'banana', 2.5, '2021-03-01')");
		x("INSERT INTO s (id, name) VALUES (3, 'cherry')");
		x("INSERT INTO s (name, id, v) VALUES ('Apricot', 4, 4)");
	}

	@Test
	public void createTableWithEveryTypeAndDrop() throws Exception {
		x("CREATE TABLE k (b BYTE, i INT PRIMARY KEY, c CHAR(10) NOT NULL DEFAULT 'x', c1 CHAR1(5) UNIQUE,"
			+ " l LONG AUTO_INCREMENT, d DATE, m CURRENCY, f FLOAT CACHE_ROWS 10, g DOUBLE CACHE_PERCENT 50, x BINARY)");
		Table k = db.getTable("k");
		// Expected type codes in declaration order; the column list starts at 1, hence i + 1.
		int[] types = {1, 2, 3, 11, 4, 5, 6, 7, 8, 10};
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], ((Column) k.getColList().elementAt(i + 1)).getType());
		assertTrue(k.getColByName("i").primaryKey);
		assertTrue(k.getColByName("c1").unique);
		assertFalse(k.getColByName("c").nullAllowed);
		assertEquals("x", k.getColByName("c").defaultValue);
		assertTrue(k.getColByName("l").isAutoIncrement());
		RowRangeCache f = k.getColByName("f").cache, g = k.getColByName("g").cache;
		assertEquals(Database.CACHE_ROWS + "10" + Database.CACHE_PERCENT + "50",
			"" + f.cacheCondition + f.cacheAmount + g.cacheCondition + g.cacheAmount);
		// The primary key creates a table named k$pKey, and DROP TABLE removes it together with
		// the table's file and its catalog row.
		assertNotNull(db.getTable("k$pKey"));
		fails("CREATE TABLE k (a INT)", "exists");
		fails("CREATE TABLE k2 (a TEXTILE)", "Unknown type");
		x("DROP TABLE k");
		assertNull(db.getTable("k"));
		assertNull(db.getTable("k$pKey"));
		assertFalse(file("k.tbl").exists());
		assertEquals("", q("SELECT TableName FROM shop$db$Tables WHERE TableName = 'k'"));
	}

	@Test
	public void insertTakesDefaultsNullsAndAutoIncrementAndRefusesBadRows() throws Exception {
		x("CREATE TABLE p (id INT PRIMARY KEY, seq LONG AUTO_INCREMENT, name CHAR(10) NOT NULL,"
			+ " city CHAR(10) DEFAULT 'Oslo', n INT)");
		assertEquals(1, x("INSERT INTO p (id, name, n) VALUES (1, 'ann', 7)").updateCount);
		// An explicit 0 for the auto-increment column still gets the next number, 10000000001.
		x("INSERT INTO p VALUES (2, 0, 'bob', 'Rome', NULL)");
		fails("INSERT INTO p (id, n) VALUES (3, 3)", "NOT NULL");
		fails("INSERT INTO p (id, name) VALUES (1, 'cy')", "Duplicate");
		fails("INSERT INTO p (id, nome) VALUES (3, 'cy')", "Column not found");
		// Two values for one named column are refused.
		fails("INSERT INTO p (id) VALUES (3, 'cy')", "values");
		assertEquals("1,10000000000,ann,Oslo,7 2,10000000001,bob,Rome,NULL", q("SELECT * FROM p"));
	}

	@Test
	public void selectFiltersWithEveryTestAndOrders() throws Exception {
		fruit();
		// NULL d fails both LIKE and NOT LIKE, so d NOT LIKE '2020%' keeps only row 2. The escaped
		// % is a literal, so 'ch!%' matches no name.
		String[][] cases = {
			{"id = 2", "2"}, {"id <> 2", "1 3 4"}, {"id > 2", "3 4"}, {"2 >= id", "1 2"},
			{"v < 2.5", "1"}, {"v <= 2.5", "1 2"}, {"d > '2020-12-31'", "2"},
			{"d BETWEEN '2020-01-01' AND '2020-12-31'", "1"},
			{"id BETWEEN 2 AND 3", "2 3"}, {"id NOT BETWEEN 2 AND 3", "1 4"},
			{"name LIKE 'a%'", "1"}, {"name LIKE IGNORE CASE 'A%'", "1 4"},
			{"name LIKE '_an%'", "2"}, {"name NOT LIKE '%e%'", "2 4"}, {"d NOT LIKE '2020%'", "2"},
			{"name LIKE 'ch!%' ESCAPE '!'", ""},
			{"v IS NULL", "3"}, {"v IS NOT NULL", "1 2 4"},
			{"id IN (1, 4, 9)", "1 4"}, {"name NOT IN ('apple', 'cherry')", "2 4"},
			{"NOT id = 1", "2 3 4"},
			{"NOT (id = 1 OR v > 3) AND id < 4", "2"}, {"id = 1 OR id > 1 AND v > 3", "1 4"},
			{"id * 2 = 6", "3"}, {"id IN (SELECT id FROM s WHERE v > 2)", "2 4"},
		};
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][0], cases[i][1], q("SELECT id FROM s WHERE " + cases[i][0]));
		// -(1 - 2) gives 1, and a string literal comes back as a column value.
		assertEquals("3,k,apple,1", q("SELECT id * 2 + 1 AS x, 'k', name, -(1 - 2) FROM s WHERE id = 1"));
		assertEquals("x", ((Column) x("SELECT id AS x FROM s").resultTable.getColList().elementAt(1)).getName());
		// Uppercase sorts first, so Apricot leads.
		assertEquals("4,Apricot 1,apple 2,banana 3,cherry", q("SELECT s.id, name FROM s ORDER BY s.name"));
		// Integer division: 1/3 and 2/3 give 0, 3/3 and 4/3 give 1, and DISTINCT keeps 0 and 1.
		assertEquals("0 1", q("SELECT DISTINCT id / 3 FROM s"));
		assertEquals("cherry banana apple Apricot", q("SELECT name FROM s ORDER BY name DESC"));
		SQLProg p = x("SELECT name, id FROM s ORDER BY 2 DESC");
		Table r = p.resultTable;
		assertEquals(4, r.getRowCount());
		assertSame(db.getTable("s"), r.getUnderlyingTable());
		// Each result row maps back to its row of s; sorted by id descending, result row i is base
		// row 5 - i.
		for (int i = 1; i <= 4; i++)
			assertEquals(5 - i, r.getUnderlyingRow(i));
		fails("SELECT id FROM s WHERE name = id", "mixture");
		fails("SELECT id FROM s WHERE id = 'one'", "Cannot convert");
		fails("SELECT nix FROM s", "Column not found");
		fails("SELECT id FROM nix", "Table not found");
	}

	@Test
	public void updateAndDeleteWithWhere() throws Exception {
		fruit();
		// Rows 3 and 4 change: row 3's NULL v stays NULL after v * 2, and row 4 becomes 8.0.
		assertEquals(2, x("UPDATE s SET v = v * 2, name = 'x' WHERE id >= 3").updateCount);
		assertEquals("1,apple,1.5 2,banana,2.5 3,x,NULL 4,x,8.0", q("SELECT id, name, v FROM s ORDER BY id"));
		t.commitMode = 0;   // a refused update keeps the row without a rollback
		fails("UPDATE s SET id = 1 WHERE id = 2", "Duplicate");
		t.commitMode = 1;
		assertEquals("1 2 3 4", q("SELECT id FROM s ORDER BY id"));
		assertEquals(2, x("DELETE FROM s WHERE name = 'x'").updateCount);
		assertEquals("1,apple 2,banana", q("SELECT id, name FROM s"));
		// DELETE without WHERE empties the table.
		x("DELETE FROM s");
		assertEquals("", q("SELECT * FROM s"));
	}

	@Test
	public void currencyArithmeticWorksOnAmountsAndNullOperandsGiveNull() throws Exception {
		x("CREATE TABLE m (id INT, c CURRENCY, l LONG, f FLOAT)");
		x("INSERT INTO m VALUES (1, 10.50, NULL, 1.5)");
		x("INSERT INTO m VALUES (2, 1.00, 5, 2)");
		x("INSERT INTO m (id) VALUES (3)");
		x("UPDATE m SET c = c + 1 WHERE id = 2");
		// For id 1, 10.50 gives $21.00 and $11.50; for id 2, the updated 2.00 gives $4.00 and
		// $3.00; id 3's NULL gives NULL.
		assertEquals("1,$21.00,$11.50 2,$4.00,$3.00 3,NULL,NULL", q("SELECT id, c * 2, c + 1 FROM m ORDER BY id"));
		// SUM and AVG skip the NULL: 12.50 over two rows is 6.25.
		assertEquals("$12.50,$6.25", q("SELECT SUM(c), AVG(c) FROM m"));
		assertEquals("1", q("SELECT id FROM m WHERE c * 2 > 5"));
		// id 2 passes because l * 2 = 10 > 9, and id 1 passes because -10.50 < -10; id 3 has NULLs
		// on both sides.
		assertEquals("1 2", q("SELECT id FROM m WHERE l * 2 > 9 OR -c < -10"));
		assertEquals("-1.5", q("SELECT -f FROM m WHERE id = 1"));
	}

	@Test
	public void valuesMeetAcrossColumnTypes() throws Exception {
		x("CREATE TABLE v (id INT, d DOUBLE, c CURRENCY, l LONG, b INT)");
		x("INSERT INTO v VALUES (1, 5000.0, 100.50, 1000000000000, NULL)");
		x("INSERT INTO v VALUES (2, 2.0, NULL, 2000, 1)");
		x("INSERT INTO v VALUES (3, NULL, 75, NULL, 2)");
		x("INSERT INTO v VALUES (4, 3.5, 10.00, 5000, 3)");
		assertEquals("3 4", q("SELECT id FROM v WHERE c IN (75, 10.00)"));
		assertEquals("4", q("SELECT id FROM v WHERE c IN (SELECT c FROM v WHERE id > 3)"));
		assertEquals("2", q("SELECT id FROM v WHERE id IN (SELECT d FROM v)"));   // 3.5 is not 3
		// Only row 1 has both values, and 5000.0 > 100.50; a NULL on either side drops the row.
		assertEquals("1", q("SELECT id FROM v WHERE d > c"));
		// INT and LONG compare by value: 1 < 2000 and 3 < 5000, while row 1's NULL b drops it.
		assertEquals("2 4", q("SELECT id FROM v WHERE b < l"));
		assertEquals("2 4", q("SELECT id FROM v WHERE b < d"));
		x("UPDATE v SET d = c WHERE id = 3");
		x("UPDATE v SET c = l WHERE id = 4");
		// 5000000000 is beyond the INT range but still fits CURRENCY.
		x("INSERT INTO v (id, c) VALUES (5, 5000000000)");
		assertEquals("3,75.0,$75.00 4,3.5,$5000.00 5,NULL,$5000000000.00", q("SELECT id, d, c FROM v WHERE id > 2 ORDER BY id"));
		assertEquals("5", q("SELECT id FROM v WHERE c = 5000000000"));
	}

	@Test
	public void rollbackUndoesAndCommitKeeps() throws Exception {
		fruit();
		// With commitMode 0, statements wait for COMMIT or ROLLBACK instead of committing one by
		// one.
		t.commitMode = 0;
		x("UPDATE s SET name = 'gone' WHERE id = 1");
		x("DELETE FROM s WHERE id = 2");
		x("ROLLBACK");
		assertEquals("1,apple 2,banana", q("SELECT id, name FROM s WHERE id < 3 ORDER BY id"));
		x("INSERT INTO s (id, name) VALUES (5, 'kiwi')");
		x("COMMIT");
		x("ROLLBACK");
		assertEquals("kiwi", q("SELECT name FROM s WHERE id = 5"));
		x("CREATE INDEX sn ON s (name)");
		x("DELETE FROM s WHERE id = 5");
		x("DROP INDEX sn");	// DDL commits the delete and itself
		x("ROLLBACK");
		reopen();
		t.commitMode = 0;
		// Id 5 is absent after reopening: its delete was committed by DROP INDEX in spite of the
		// later ROLLBACK.
		assertEquals("1 2 3 4", q("SELECT id FROM s ORDER BY id"));
		Vector all = Database.databases;   // SHUTDOWN closes every open database: only this one here
		Database.databases = new Vector();
		Database.addDatabase(db);
		x("SHUTDOWN");
		// The saved list is restored and db is taken out of it, so later code does not find this
		// closed database there.
		Database.databases = all;
		all.removeElement(db);
		assertFalse(db.isOpen());
	}

	@Test
	public void parametersTakeNewValuesEachRun() throws Exception {
		fruit();
		// Parameters are set by 1-based position before each execute and replace the previous
		// run's values.
		SQLProg p = new SQLProg(db, "SELECT name FROM s WHERE id = ? OR name = ?", true, t);
		p.setParam(1, 2);
		p.setParam(2, "cherry");
		p.execute();
		// id 2 and the name cherry each match one row.
		assertEquals(2, p.resultTable.getRowCount());
		// A Long is accepted for the INT column; this run finds only id 4 because no name is none.
		p.setParam(1, 4L);
		p.setParam(2, "none");
		p.execute();
		assertEquals("Apricot", ((Column) p.resultTable.getColList().elementAt(1)).getValue(1));
	}

	@Test
	public void resultsOnDiskAreFilesAndExported() throws Exception {
		fruit();
		SQLProg p = x("SELECT name FROM s WHERE id < 3 ORDER BY name DESC");
		// The result is a table with its own .tbl file in the temp folder.
		assertTrue(file(p.resultTable.getTableName() + ".tbl").exists());
		assertEquals("banana", ((Column) p.resultTable.getColList().elementAt(1)).getValue(1));
		String trace = new String(Files.readAllBytes(file("trace.txt").toPath()));
		// The trace must end with the statement, then the column name, then the rows in descending
		// order.
		assertTrue(trace, trace.matches("(?s).*SELECT name FROM s WHERE id < 3 ORDER BY name DESC\\s+name\\s+banana\\s+apple\\s+"));
	}
}
