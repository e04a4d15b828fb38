/*
 * Checks secondary indexes on the table s. Equality searches must read through an index with the
 * same results as before it existed, unique indexes must refuse duplicates, and indexes must
 * survive reopening and follow row changes. catalog counts the live rows of the index, column and
 * table catalogs. Comparing its string before and after a statement shows whether any catalog row
 * was added or left behind.
 */
package db;

import static org.junit.Assert.*;

import org.junit.Test;

public class IndexTest extends DbCase {
	/** Live rows of the indexes, cols and tables tables. */
	String catalog() throws Exception {
		Table[] s = {db.indexesTable, db.colsTable, db.tablesTable};
		String r = "";
		for (int i = 0; i < 3; i++)
			r += s[i].getRowCount() - s[i].deletedRows + " ";
		return r;
	}

	/**
	 * Five rows, ids 1 to 5, names a to e and n = i % 2, so n is 0,1,0,1,0 and ids 2 and 4 have n
	 * = 1.
	 */
	void items() throws Exception {
		x("CREATE TABLE s (id INT, name CHAR(10), n INT)");
		String[] names = {"a", "b", "c", "d", "e"};
		for (int i = 0; i < 5; i++)
			x("INSERT INTO s VALUES (" + (i + 1) + ", '" + names[i] + "', " + (i % 2) + ")");
	}

	@Test
	public void equalsOnIndexedColumnReadsThroughTheIndex() throws Exception {
		items();
		// Each condition runs before and after the index exists, and the results must match
		// whether the index can serve it or not.
		String[] w = {"n = 1", "1 = n", "n = 0 AND id > 1", "n = 1 OR id = 1", "n = 7"};
		String[] before = new String[w.length];
		for (int i = 0; i < w.length; i++)
			before[i] = q("SELECT id FROM s WHERE " + w[i]);
		assertEquals("2 4", before[0]);
		x("CREATE INDEX sn ON s (n)");
		for (int i = 0; i < w.length; i++)
			assertEquals(w[i], before[i], q("SELECT id FROM s WHERE " + w[i]));
		indexTable ix = (indexTable) db.getTable("sn");
		ix.n = 0;   // entries gone: only a search through the index finds nothing
		assertEquals("", q("SELECT id FROM s WHERE n = 1"));
		// The OR with id > 0 still returns every row, so that search reads the table and not the
		// emptied index.
		assertEquals("1 2 3 4 5", q("SELECT id FROM s WHERE n = 1 OR id > 0"));
	}

	@Test
	public void uniqueIndexRefusesDuplicates() throws Exception {
		items();
		x("CREATE UNIQUE INDEX sname ON s (name)");
		// An insert and an update that would repeat a name both fail.
		fails("INSERT INTO s VALUES (6, 'c', 0)", "Duplicate value");
		fails("UPDATE s SET name = 'a' WHERE id = 2", "Duplicate value");
		x("INSERT INTO s VALUES (6, 'f', 0)");
		assertEquals("1,a 2,b 3,c 4,d 5,e 6,f", q("SELECT id, name FROM s ORDER BY id"));
		assertEquals("3", q("SELECT id FROM s WHERE name = 'c'"));
		String cat = catalog();
		// n holds duplicates, so the unique index cannot be built, and neither an index table nor
		// catalog rows may remain.
		fails("CREATE UNIQUE INDEX sn ON s (n)", "Duplicate value");
		assertNull(db.getTable("sn"));
		assertEquals(cat, catalog());
	}

	@Test
	public void indexSurvivesReopenAndFollowsChanges() throws Exception {
		items();
		x("CREATE INDEX sn ON s (n, name)");
		reopen();
		x("INSERT INTO s VALUES (6, 'f', 1)");
		x("DELETE FROM s WHERE id = 2");
		x("UPDATE s SET n = 0 WHERE id = 4");
		// After these four statements n = 1 for ids 1 and 6 and n = 0 for ids 3, 4 and 5; id 2 is
		// gone.
		x("UPDATE s SET n = 1 WHERE id = 1");
		assertEquals("1 6", q("SELECT id FROM s WHERE n = 1 ORDER BY id"));
		reopen();
		assertEquals("1 6", q("SELECT id FROM s WHERE n = 1 ORDER BY id"));
		assertEquals("3 4 5", q("SELECT id FROM s WHERE n = 0 ORDER BY id"));
		indexTable ix = (indexTable) db.getTable("sn");
		// One entry per live row: ids 1, 3, 4, 5 and 6.
		assertEquals(5, ix.n);
		// The table finds the reopened index by its column list.
		assertSame(ix, db.getTable("s").findIndex(ix.indexColumns));
	}

	@Test
	public void dropIndexAndDropTableLeaveNoCatalogRows() throws Exception {
		String empty = catalog();
		items();
		String cat = catalog();
		x("CREATE INDEX sn ON s (n)");
		x("CREATE UNIQUE INDEX sid ON s (id, name)");
		x("DROP INDEX sn");
		assertNull(db.getTable("sn"));
		// sid still exists after sn is dropped, and the query still gives id 2.
		assertEquals("2", q("SELECT id FROM s WHERE n = 1 AND id < 3"));
		x("DROP INDEX sid");
		assertEquals(cat, catalog());
		x("CREATE INDEX sn ON s (n)");
		x("DROP TABLE s");
		assertNull(db.getTable("sn"));
		// DROP TABLE also removes the table's indexes and catalog rows, back to the counts before
		// items ran.
		assertEquals(empty, catalog());
		reopen();
		assertEquals(empty, catalog());
	}

	@Test
	public void alterAddAndDropKeepRowsOverReopen() throws Exception {
		items();
		x("CREATE INDEX sn ON s (n)");
		x("DELETE FROM s WHERE id = 1");
		// Rows that exist when a column is added get its default: 7 for k and NULL for c.
		x("ALTER TABLE s ADD k INT DEFAULT 7");
		x("ALTER TABLE s ADD c CHAR(4)");
		String all = "2,b,1,7,NULL 3,c,0,7,NULL 4,d,1,7,NULL 5,e,0,7,NULL";
		assertEquals(all, q("SELECT * FROM s ORDER BY id"));
		x("INSERT INTO s VALUES (6, 'f', 0, 8, 'x')");
		// The index on n keeps working after the rows gain columns.
		assertEquals("3 5 6", q("SELECT id FROM s WHERE n = 0 ORDER BY id"));
		reopen();
		assertEquals(all + " 6,f,0,8,x", q("SELECT * FROM s ORDER BY id"));
		assertEquals("3 5 6", q("SELECT id FROM s WHERE n = 0 ORDER BY id"));
		x("DELETE FROM s WHERE id = 6");   // in row 1 again, read last
		x("ALTER TABLE s DROP name");
		x("ALTER TABLE s DROP c");
		all = "2,1,7 3,0,7 4,1,7 5,0,7";
		assertEquals(all, q("SELECT * FROM s ORDER BY id"));
		reopen();
		// After name and c are dropped, VALUES follow the remaining columns id, n and k.
		x("INSERT INTO s VALUES (7, 1, 9)");
		assertEquals("2 4 7", q("SELECT id FROM s WHERE n = 1 ORDER BY id"));
		assertEquals(all + " 7,1,9", q("SELECT * FROM s ORDER BY id"));
	}

	@Test
	public void refusedStatementsChangeNothing() throws Exception {
		items();
		x("CREATE INDEX sn ON s (n)");
		String cat = catalog();
		// Each refused statement must name its reason; the catalog counts and rows are compared
		// afterwards to show that none of them changed anything.
		fails("ALTER TABLE s DROP n", "is part of index sn");
		fails("ALTER TABLE s DROP nope", "Column not found");
		fails("ALTER TABLE s ADD name INT", "Duplicate column");
		fails("ALTER TABLE s ADD k INT NOT NULL", "needs a value");
		fails("CREATE INDEX sx ON s (nope)", "Column not found");
		fails("CREATE INDEX sn ON s (id)", "exists");
		fails("DROP INDEX s", "Not an index");
		fails("DROP INDEX nope", "not found");
		assertEquals(cat, catalog());
		assertEquals("1,a,0 2,b,1", q("SELECT * FROM s WHERE id < 3"));
	}
}
