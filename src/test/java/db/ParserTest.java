/*
 * Drives the SQL parser alone, without opening a database, and reads the parse tree through
 * matchedTokens as the query code does, with mark, push, skip, accept and get. where and walk turn
 * a WHERE tree into text and carry a negation flag downward, so a NOT is applied to the
 * comparisons and connectives beneath it. The tests check operator precedence, each kind of search
 * test, joins, statement kinds and the positions that syntax errors report.
 */
package db;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Vector;
import org.junit.Test;

public class ParserTest {
	/**
	 * NEG[i] is the negation of OPS[i]; for example ">" at index 2 becomes "<=". This lets walk
	 * swap an operator under NOT.
	 */
	static final String[] OPS = {"=", "<>", ">", ">=", "<", "<="}, NEG = {"<>", "=", "<=", "<", ">=", ">"};

	static matchedTokens parse(String sql, boolean strict) throws SQLException {
		// The Database is only constructed, never opened; the parser reads settings such as
		// strictLiterals from it.
		Database db = new Database("jdbc:idb:p.prp");
		db.strictLiterals = strict;
		sqltoken p = new sqltoken(db);
		p.init();
		// With top ignored, "SELECT TOP a" parses as a plain select list.
		p.addIgnoredKeyword("top");
		return p.parse(sql, db);
	}

	/** The WHERE condition read with the calls Search makes, NOT pushed down to the tests. */
	static String where(String sql) throws SQLException {
		matchedTokens t = parse(sql, false);
		// After the first three nodes are skipped the cursor must be at WHERE, which the assertion
		// checks.
		t.skip(3);
		assertTrue(t.accept("WHERE"));
		t.push("search_condition");
		return walk(t, false);
	}

	// Search's constructor below the top level
	static String walk(matchedTokens t, boolean negate) {
		// The mark is restored before returning, so the caller goes on from the same place however
		// deep the recursion went.
		Object mark = t.mark();
		boolean neg = negate;
		t.skip(2);
		if (t.accept("NOT"))
			neg = !neg;
		String r;
		// For a nested item the negation is read again at the item's own NOT, and then any AND or
		// OR tail is joined on.
		if (t.accept("search_item")) {
			neg = negate;
			t.skip(1);
			if (t.accept("NOT"))
				neg = !neg;
			t.skip(2);
			t.push("search_item");
			r = walk(t, neg);
			t.push(mark);
			if (t.accept("search_item2")) {
				t.push("search_item2");
				t.skip(1);
				// Under negation De Morgan's law swaps the connective: and is true for AND when
				// neg is false and for OR when neg is true. For example, NOT (a <= 2 AND a >= 1)
				// gives (a>2 OR a<1).
				boolean and = t.accept("AND") != neg;
				t.skip(2);
				t.push("search_condition");
				r = "(" + r + (and ? " AND " : " OR ") + walk(t, neg) + ")";
			}
		} else if (t.accept("comparison_test")) {
			int op = 0;
			// Finds the operator's index in OPS, so that the same index can pick its negation from
			// NEG.
			while (!t.accept(OPS[op]))
				op++;
			r = expr(t, "expr") + (neg ? NEG : OPS)[op];
			t.skip(2);
			// A sub-query on the right prints as SELECT.
			r += t.accept("select_statement") ? "SELECT" : expr(t, "expr2", "expr");
		} else if (t.accept("between_test"))
			r = expr(t, "expr") + (neg ? " NOT" : "") + " BETWEEN " + expr(t, "expr2", "expr") + " AND " + expr(t, "expr3", "expr");
		else if (t.accept("like_test"))
			r = expr(t, "expr") + " LIKE " + t.get("value") + " ESCAPE " + t.get("escape") + (t.accept("IGNORE") ? " IGNORE" : "");
		else if (t.accept("null_test"))
			r = expr(t, "expr") + (neg ? " IS NOT NULL" : " IS NULL");
		else if (t.accept("set_test")) {
			r = (neg ? "NOT " : "") + expr(t, "expr") + " IN ";
			if (t.accept("select_statement"))
				r += t.get("select_statement") instanceof matchedTokens.Node ? "SELECT" : "?";
			else
				for (Object v : (Vector) t.get("value")) {
					// Each list value is pushed in turn to read it, and the values are joined with
					// ';', for example 1;two;-3;.
					t.push(v);
					r += t.get("value") + ";";
				}
		} else
			r = (neg ? "NOT " : "") + (t.accept("exist_test") && t.accept("select_statement") ? "EXISTS" : "?");
		t.push(mark);
		t.skip(2);
		return r;
	}

	/** A column or number found through the path, the position kept. */
	static String expr(matchedTokens t, String... path) {
		// The position is marked and restored, so the path pushed here leaves the caller's cursor
		// where it was; a column name is preferred, then a number.
		Object m = t.mark();
		for (String p : path)
			t.push(p);
		Object v = t.get("column");
		v = v == null ? t.get("number") : v;
		t.push(m);
		return (String) v;
	}

	@Test
	public void andBindsTighterThanOrAndNotIsPushedDown() throws Exception {
		// AND binds tighter than OR, and NOT (a = 1 OR b < 2) becomes a<>1 AND b>=2.
		assertEquals("(((a<>1 AND b>=2) AND c>3) OR d<>4)", where("SELECT a FROM t WHERE NOT (a = 1 OR b < 2) AND c > 3 OR d <> 4"));
		assertEquals("(a=1 OR ((b=2 AND c=3) OR d<>4))", where("SELECT a FROM t WHERE a = 1 OR b = 2 AND ((c = 3)) OR NOT (NOT d <> 4)"));
		assertEquals("(a>2 OR a<1)", where("SELECT a FROM t WHERE NOT (a <= 2 AND a >= 1)"));
	}

	@Test
	public void everyTestAnswersSearch() throws Exception {
		assertEquals("(x NOT BETWEEN -1 AND 5 AND (n LIKE a!%% ESCAPE ! IGNORE AND (NOT m IN 1;two;-3; AND "
				+ "(z IS NOT NULL AND (NOT EXISTS AND (y=SELECT AND w IN SELECT))))))",
				where("SELECT * FROM t WHERE x NOT BETWEEN -1 AND 5 AND n LIKE 'a!%%' ESCAPE '!' IGNORE CASE AND m NOT IN (1, 'two', -3)"
						+ " AND z IS NOT NULL AND NOT EXISTS (SELECT * FROM v WHERE v.q = t.x) AND y = (SELECT MAX(q) FROM v)"
						+ " AND w IN (SELECT q FROM v)"));
	}

	@Test
	public void joinsAnswerSearch() throws Exception {
		matchedTokens t = parse("SELECT * FROM t a JOIN u b USING (id, k) WHERE a.x = 1", false);
		Object top = t.mark();
		t.skip(3);
		assertTrue(t.accept("join_spec"));
		t.push("join_spec");
		t.skip(2);
		assertTrue(t.accept("JOIN"));
		t.push("join");
		Object m = t.push("join_item");
		assertEquals("a", t.get("tableName"));
		t.push(m);
		m = t.push("join_item2");
		assertEquals("b", t.get("tableName"));
		t.push(m);
		assertFalse(t.accept("LEFT") || t.accept("RIGHT") || t.accept("FULL") || t.accept("NATURAL"));
		assertTrue(t.accept("USING"));
		String names = "";
		// USING lists its columns, read one by one from getList; their names joined give idk.
		for (Object c : t.getList("colName")) {
			t.push(c);
			names += t.get("colName");
		}
		assertEquals("idk", names);
		t.push(top);
		t.skip(3);
		assertTrue(t.accept("WHERE"));

		t = parse("SELECT * FROM t LEFT OUTER JOIN u ON t.a = u.b", false);
		t.skip(3);
		t.push("join_spec");
		t.push("join");
		assertTrue(t.accept("LEFT") && !t.accept("USING"));
		t.push("search_condition");
		assertEquals("t.a=u.b", walk(t, false));
		t = parse("SELECT * FROM t NATURAL RIGHT JOIN u", false);
		t.skip(3);
		t.push("join_spec");
		t.push("join");
		assertTrue(t.accept("RIGHT") && t.accept("NATURAL"));
	}

	@Test
	public void everyStatementKindParses() throws Exception {
		String[] sql = {"SELECT TOP a, t.* FROM t ORDER BY 1 DESC", "select", "INSERT INTO t (a, b) VALUES (?, 'x')", "insert",
				"UPDATE shop$db$cols SET ColID = ? WHERE ColID = ?", "update", "DELETE FROM t WHERE a = 1", "delete",
				"CREATE UNIQUE INDEX ix ON t (a, b)", "create_index", "DROP INDEX ix", "drop_index",
				"DROP TABLE t", "drop_table", "ALTER TABLE t ADD c LONG", "alter_table", "ALTER TABLE t DROP c", "alter_table",
				"COMMIT", "commit", "ROLLBACK;", "rollback", "SHUTDOWN", "shutdown"};
		for (int i = 0; i < sql.length; i += 2)
			assertEquals(sql[i + 1] + "_statement", parse(sql[i], false).name());
		matchedTokens t = parse("UPDATE shop$db$cols SET ColID = ? WHERE ColID = ?", false);
		// One entry per ? placeholder.
		assertEquals(2, t.params.length);
		assertEquals("shop$db$cols", t.get("tableName"));
		// The doubled quote in 'it''s' parses as one quote, and the length and cache amount come
		// back as Integer values.
		t = parse("CREATE TABLE t (id INT PRIMARY KEY AUTO_INCREMENT, s char(20) NOT NULL DEFAULT 'it''s' CACHE_ROWS 50)", false);
		t.push(t.getList("column_def").elementAt(1));
		assertEquals("CHAR", t.get("typeName"));
		assertEquals(20, t.get("length"));
		assertEquals("it's", t.get("default"));
		assertEquals("CACHE_ROWS", t.get("cache_type"));
		assertEquals(50, t.get("cache_amount"));
		assertTrue(t.accept("NOT_NULL") && !t.accept("PRIMARY_KEY"));
	}

	@Test
	public void syntaxErrorsNameWhereParsingStopped() throws Exception {
		// Positions count characters from 1. FORM starts at character 10 of "SELECT * FORM t", and
		// the missing condition after WHERE is reported at 20, one past the 19-character text.
		String[] bad = {"SELECT * FORM t", "position 10 near 'FORM'", "SELECT a FROM t WHERE (a > 1 FORM", "position 30 near 'FORM'",
				"SELECT 'abc FROM t", "position 8 near ''abc", "DELETE FROM t WHERE", "position 20 at the end"};
		for (int i = 0; i < bad.length; i += 2)
			try {
				parse(bad[i], false);
				fail(bad[i]);
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax error at " + bad[i + 1]));
			}
		// These literals parse by default but fail at position 8, where the literal starts, once
		// strictLiterals is set.
		for (String s : new String[] {"SELECT 12L FROM t", "SELECT \"x\" FROM t"}) {
			parse(s, false);
			try {
				parse(s, true);
				fail(s);
			} catch (SQLException e) {
				assertTrue(e.getMessage().contains("position 8"));
			}
		}
	}
}
