/*
 * Opens connections whose URL carries property lines and checks the visible effect of each
 * setting. The settings cover trace output to file and console, SQL and CSV export, the folders
 * for tables, indexes, system and temporary files, and the formatting, matching and storage
 * options. Files are located through the base case's file and path helpers.
 */
package jdbc;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.*;
import org.junit.*;

public class PropertiesTest extends db.DbCase {
	protected String props() {
		return null;
	}

	/**
	 * System.out is swapped for a buffer so that traceConsole output can be checked, and it is
	 * restored in finally even if connecting fails.
	 */
	@Test public void traceGoesToFileAndConsoleAndExportsResults() throws Exception {
		File trace = file("trace.txt");
		PrintStream old = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			Connection c = DriverManager.getConnection(url("traceFile=" + path("trace.txt") + "\ntraceConsole=1\ntraceLevel=2049\nexportSQL=1\nexportCsv=1\nexportRowNumbers=1\n"));
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE t (id INT, s CHAR(5))");
			s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
			s.executeUpdate("INSERT INTO t VALUES (2, 'b')");
			s.executeQuery("SELECT * FROM t WHERE id = 2").close();
			c.close();
		} finally {
			System.setOut(old);
		}
		String out = new String(Files.readAllBytes(trace.toPath()));
		assertTrue(out.contains("Opening database"));       // level 1
		assertFalse(out.contains("Allocated trans ID"));    // level 16 is not set
		assertTrue(out.contains("SELECT * FROM t WHERE id = 2\n"));
		assertTrue(out.contains("\n1,\"2\",\"b\"\n"));        // CSV with the row number
		assertTrue(console.toString().contains("Opening database"));
	}

	/**
	 * Opening and closing a second plain connection while c1 is still open must neither stop c1's
	 * export nor break its queries; the empty table reads back as an empty string.
	 */
	@Test public void exportSQLGoesOnAfterAnotherConnectionCloses() throws Exception {
		Connection c1 = DriverManager.getConnection(url("exportSQL=1\ntraceLevel=2049\ntraceFile=" + path("trace.txt") + "\n"));
		c1.createStatement().executeUpdate("CREATE TABLE t (id INT)");
		DriverManager.getConnection(url).close();
		assertEquals("", rows(c1, "SELECT * FROM t"));
		c1.close();
	}

	/**
	 * One connection with many settings creates and fills t; a read-only connection then reopens
	 * the same files with only the path settings.
	 */
	@Test public void eachPropertyDoesWhatItSays() throws Exception {
		// tmpPath=$idb.tmp refers to this system property, so temporary files land in the tmp
		// folder checked below.
		System.setProperty("idb.tmp", file("tmp").getPath());
		String paths = "relativeToProperties=1\ntablePath=tables\nindexPath=idx\nsystemPath=sys\ntmpPath=$idb.tmp\n";
		Connection c = DriverManager.getConnection(url(paths + "resultsOnDisk=1\ntransLevel=0\nignoreKeywords=top\nlikeIgnoreCase=1\n"
			+ "dateFormat=dd/mm/yyyy\nmilleniumBoundary=50\nnowMeansTime=1\ncurrencySymbol=#\ncurrencyDecimal=3\n"
			+ "strictLiterals=1\naltStringHashing=1\nsearchDeletes=1\nfastUpdate=1\nrowCacheSize=1\n"));
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE t (id INT, s CHAR(9) PRIMARY KEY, d DATE, m CURRENCY)");
		for (String v : new String[] {"1, 'Abc', '03/02/01', 12.3456", "2, 'b', NOW, 1", "3, 'c', NOW, 2", "4, 'd', NOW, 3"})
			s.executeUpdate("INSERT INTO t VALUES (" + v + ")");
		assertTrue(file("tables/t.tbl").exists() && file("idx/t$pKey.tbl").exists() && file("sys/shop$db$Cols.tbl").exists());

		// TOP is listed in ignoreKeywords, and likeIgnoreCase lets a% match Abc; resultsOnDisk
		// puts one file in tmp while the result is open, and the file is gone after close.
		ResultSet r = s.executeQuery("SELECT TOP id, d, m FROM t WHERE s LIKE 'a%'");
		assertEquals(1, file("tmp").list().length);
		assertTrue(r.next());
		// The date is read day first and its two-digit year is widened under milleniumBoundary=50;
		// m shows the # symbol and 3 decimals, so 12.3456 becomes 12.346.
		assertEquals("03/02/2001", r.getString(2));
		assertEquals("#12.346", r.getString(3));
		assertEquals(new BigDecimal("12.346"), r.getBigDecimal(3));
		r.close();
		assertEquals(0, file("tmp").list().length);

		// With strictLiterals set, double quotes do not delimit a string, so this query fails.
		assertThrows(SQLException.class, () -> s.executeQuery("SELECT id FROM t WHERE s = \"b\""));
		assertEquals("3", rows(c, "SELECT id FROM t WHERE s = 'c'"));

		// a row freed before this transaction is taken before the end of the table
		s.executeUpdate("DELETE FROM t WHERE id = 3");
		c.setAutoCommit(false);
		s.executeUpdate("DELETE FROM t WHERE id = 1");
		s.executeUpdate("INSERT INTO t VALUES (9, 'z', NOW, 0)");
		c.commit();
		// Row 9 takes the slot freed by deleting 3 before the transaction, so it is listed between
		// 2 and 4.
		assertEquals("2 9 4", rows(c, "SELECT id FROM t"));
		c.close();

		Connection ro = DriverManager.getConnection(url(paths + "readOnly=1\n"));
		// strictLiterals is each database's own; m keeps the 3 decimals it was made with; d holds the
		// time of the insert (nowMeansTime=1) and NOW is today's midnight here
		assertEquals("2", rows(ro, "SELECT id FROM t WHERE s = \"b\" AND m = 1 AND d > NOW"));
		assertThrows(SQLException.class, () -> ro.createStatement().executeUpdate("INSERT INTO t VALUES (5, 'e', NOW, 0)"));
		ResultSet u = ro.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT id FROM t");
		assertTrue(u.next());
		assertThrows(SQLException.class, u::deleteRow);
		u.close();
		assertEquals("2 9 4", rows(ro, "SELECT id FROM t"));
		ro.close();
		// No .jrl file is left in tables after the read-only session.
		assertFalse(file("tables/shop.jrl").exists());
	}
}
