/*
 * Runs joins, GROUP BY with aggregates and sub-queries on dept and emp, which are filled before
 * each test, using DbCase.x and a sorting version of q. One employee, dee, has a dno that matches
 * no department and a NULL pay, and one department, hr, has no employees. These rows give outer
 * joins, NULL aggregates and NOT EXISTS something to show. The errors test checks the message of
 * each query the engine refuses.
 */
package db;

import static org.junit.Assert.*;

import java.sql.*;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** Joins, grouping and sub-queries on two small tables. */
public class QueryTest extends DbCase {
	@Before
	public void fill() throws Exception {
		// dno is the primary key of dept; emp has no key.
		x("CREATE TABLE dept (dno INT PRIMARY KEY, dname CHAR(10))");
		x("CREATE TABLE emp (name CHAR(40), dno INT, pay DOUBLE)");
		x("INSERT INTO dept VALUES (1, 'sales')");
		x("INSERT INTO dept VALUES (2, 'dev')");
		x("INSERT INTO dept VALUES (3, 'hr')");
		x("INSERT INTO emp VALUES ('ann', 1, 10)");
		x("INSERT INTO emp VALUES ('bob', 1, 20)");
		x("INSERT INTO emp VALUES ('cy', 2, 30)");
		x("INSERT INTO emp VALUES ('dee', 4, NULL)");
	}

	/** The rows ordered as text. */
	String q(String sql) throws Exception {
		// Sorting makes the expected strings independent of row order; String order puts uppercase
		// first, so "NULL,hr" comes before "ann,sales".
		String[] rows = super.q(sql).split(" ");
		Arrays.sort(rows);
		return String.join(" ", rows);
	}

	static final String PAIRS = "ann,sales bob,sales cy,dev";

	@Test
	public void innerJoins() throws Exception {
		assertEquals(PAIRS, q("SELECT e.name, d.dname FROM emp e, dept d WHERE e.dno = d.dno"));
		assertEquals(PAIRS, q("SELECT name, dname FROM emp e JOIN dept d ON e.dno = d.dno"));
		assertEquals(PAIRS, q("SELECT name, dname FROM emp JOIN dept USING (dno)"));
		assertEquals(PAIRS, q("SELECT name, dname FROM emp NATURAL JOIN dept"));
		// SELECT * gives emp's name, dno and pay, then dept's dno and dname, so d.dno is column 4
		// and dname is column 5 whether it is found qualified or not.
		try (Connection c = DriverManager.getConnection(url)) {   // columns named t.c, found as c too
			ResultSet r = c.createStatement().executeQuery("SELECT * FROM emp e JOIN dept d ON e.dno = d.dno");
			assertEquals(4, r.findColumn("d.dno"));
			assertEquals(5, r.findColumn("dname"));
			assertEquals(5, r.findColumn("d.dname"));
		}
	}

	@Test
	public void outerJoinsKeepUnmatchedRowsWithNulls() throws Exception {
		// dee keeps a row with dname NULL in the left join, and hr appears with name NULL in the
		// right join.
		assertEquals(PAIRS + " dee,NULL", q("SELECT name, dname FROM emp e LEFT JOIN dept d ON e.dno = d.dno"));
		assertEquals("NULL,hr " + PAIRS, q("SELECT name, dname FROM emp RIGHT OUTER JOIN dept USING (dno)"));
		assertEquals("NULL,hr " + PAIRS + " dee,NULL", q("SELECT name, dname FROM emp e FULL JOIN dept d ON e.dno = d.dno"));
		assertEquals("dee,NULL", q("SELECT name, dname FROM emp e LEFT JOIN dept d ON e.dno = d.dno WHERE d.dname IS NULL"));
	}

	@Test
	public void groupByWithAggregatesAndHaving() throws Exception {
		// For dno 1: COUNT 2, SUM 30, AVG 15. dno 4 holds only dee, whose pay is NULL, so COUNT(*)
		// is 1 but COUNT(pay) is 0 and the other aggregates are NULL.
		assertEquals("1,2,2,30.0,15.0,10.0,20.0 2,1,1,30.0,30.0,30.0,30.0 4,1,0,NULL,NULL,NULL,NULL",
			q("SELECT dno, COUNT(*), COUNT(pay), SUM(pay), AVG(pay), MIN(pay), MAX(pay) FROM emp GROUP BY dno"));
		assertEquals("1,2", q("SELECT dno, COUNT(*) FROM emp GROUP BY dno HAVING COUNT(*) > 1"));
		assertEquals("1,ann,1 1,bob,1 2,cy,1 4,dee,1", q("SELECT dno, name, COUNT(*) FROM emp GROUP BY dno, name"));
		assertEquals("4,60.0", q("SELECT COUNT(*), SUM(pay) FROM emp"));
		// With no rows, COUNT gives 0 and SUM gives NULL.
		assertEquals("0,NULL", q("SELECT COUNT(*), SUM(pay) FROM emp WHERE dno = 9"));
		// The sorting q undoes ORDER BY n.
		assertEquals("dev,1 sales,2", q("SELECT dname, COUNT(*) n FROM emp e, dept d WHERE e.dno = d.dno GROUP BY dname ORDER BY n"));
	}

	@Test
	public void subQueries() throws Exception {
		assertEquals("cy", q("SELECT name FROM emp WHERE dno IN (SELECT dno FROM dept WHERE dname = 'dev')"));
		assertEquals("dev sales", q("SELECT dname FROM dept d WHERE EXISTS (SELECT * FROM emp e WHERE e.dno = d.dno)"));
		assertEquals("hr", q("SELECT dname FROM dept d WHERE NOT EXISTS (SELECT * FROM emp WHERE emp.dno = d.dno)"));
		// AVG skips dee's NULL: (10 + 20 + 30) / 3 = 20, so only cy's 30 is above it.
		assertEquals("cy", q("SELECT name FROM emp WHERE pay > (SELECT AVG(pay) FROM emp)"));
		// Correlated: each employee is compared with the highest pay of their own department;
		// dee's department has no non-NULL pay, so dee does not match.
		assertEquals("bob,1 cy,2", q("SELECT name, dno FROM emp e WHERE pay = (SELECT MAX(pay) FROM emp x WHERE x.dno = e.dno)"));
		// An empty scalar sub-query matches no row instead of raising an error.
		assertEquals("", q("SELECT name FROM emp WHERE pay = (SELECT pay FROM emp WHERE dno = 9)"));
		// Only dee's department is missing from dept, so one row is deleted.
		assertEquals(1, x("DELETE FROM emp WHERE NOT EXISTS (SELECT * FROM dept d WHERE d.dno = emp.dno)").updateCount);
		assertEquals("ann bob cy", q("SELECT name FROM emp"));
	}

	@Test
	public void errors() throws Exception {
		// A scalar sub-query must return one row; this one returns all four.
		fails("SELECT name FROM emp WHERE pay = (SELECT pay FROM emp)", "Row count=4");
		fails("SELECT name FROM emp WHERE dno IN (SELECT dno, dname FROM dept)", "More than one column");
		fails("SELECT name FROM emp WHERE COUNT(*) > 1", "COUNT is not allowed here");
		fails("SELECT SUM(*) FROM emp", "SUM(*) is not allowed");
		fails("SELECT name FROM emp JOIN dept USING (pay)", "dept has no column");
		fails("SELECT name FROM emp e WHERE EXISTS (SELECT * FROM dept WHERE x.dno = e.dno)", "Column not found: x.dno");
		fails("SELECT * FROM emp a JOIN dept b ON a.dno = b.dno JOIN dept c ON c.dno = b.dno", "Nested joins");
		fails("SELECT COUNT(*) FROM emp a JOIN dept b ON a.dno = b.dno, emp c JOIN dept d ON c.dno = d.dno", "Nested joins");
	}
}
