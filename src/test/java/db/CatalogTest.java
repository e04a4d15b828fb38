/*
 * Tests the catalog, journal and recovery on the database db and transaction t of the DbCase base.
 * Helpers build a committed three-row people table and list its live rows. They also look ids up
 * through the people$pKey index table and list table names with IDs for comparison across a
 * reopen. The tests cover system tables, persistence across a reopen, rollback, lock deadlock
 * detection and recovery after db.close(true).
 */
package db;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class CatalogTest extends DbCase {
	protected String props() {
		// Only tests named unclean get recoveryPolicy=1. defaultPolicyAsksBeforeRecovering runs
		// without it and so is asked on standard input.
		return test.getMethodName().startsWith("unclean") ? "recoveryPolicy=1\n" : "";
	}

	/** people(id primary key, name) holding 1:n1, 2:n2, 3:n3, committed. */
	Table people() throws Exception {
		Table p = new Table("people", db, t);
		new IntegerColumn(p, "id").setFlag(1, true);
		new StringColumn(p, "name", 20);
		p.createFile(t, true);
		for (int i = 1; i <= 3; i++) add(p, i);
		// Committed so that the rollbacks in later tests stop at these three rows.
		t.commit(1);
		return p;
	}

	void add(Table p, int id) throws Exception {
		Hashtable h = new Hashtable();
		h.put("id", id);
		h.put("name", "n" + id);
		p.addRow(h, t);
	}

	String rows(Table p) throws Exception {
		StringBuffer b = new StringBuffer();
		Vector v = new Vector();
		// Row numbers run from 1 to getRowCount and include deleted rows, which are skipped.
		// Elements 1 and 2 of v are id and name, giving for example "1:n1 3:n3 ".
		for (int r = 1; r <= p.getRowCount(); r++)
			if (!p.rowDeleted(r)) {
				p.getRow(r, v);
				b.append(v.elementAt(1)).append(':').append(v.elementAt(2)).append(' ');
			}
		return b.toString();
	}

	/** The names of the rows the primary key index finds for id. */
	String found(int id) throws Exception {
		indexTable ix = (indexTable) db.getTable("people$pKey");
		Vector key = new Vector();
		key.addElement(id);
		// Positions r[0] through r[1] are inclusive. For an id with no live row the range is empty
		// and found returns "".
		int[] r = ix.lookup(key, true);
		String s = "";
		for (int i = r[0]; i <= r[1]; i++) s += ix.base.getColByRow("name", ix.rowAt(i));
		return s;
	}

	Vector names() {
		Vector v = new Vector();
		for (Object o : db.getTables()) v.addElement(((Table) o).getTableName() + "=" + ((Table) o).getTableID());
		// Sorted so the comparison across a reopen does not depend on the order getTables returns.
		java.util.Collections.sort(v);
		return v;
	}

	@Test
	public void newPropertiesFileMakesCatalogAndJournal() throws Exception {
		String[] sys = {"Cols", "Cols$pKey", "Tables", "Tables$pKey", "Indexes", "TypeInfo"};
		for (int i = 0; i < 6; i++) {
			// The six system tables get IDs 1000 to 1005 in this order, and row i+1 of the Tables
			// table names the i-th.
			assertEquals(1000 + i, db.getTable("shop$db$" + sys[i]).getTableID());
			assertEquals("shop$db$" + sys[i], db.tablesTable.getColByRow("TableName", i + 1));
		}
		assertEquals(6, db.getTables().size());
		assertTrue(file("shop.jrl").exists());
		Table types = db.getTable("shop$db$TypeInfo");
		assertEquals(5, types.getValueByValue("TypeName", "DATE", types.getColByName("TypeCode")));
	}

	@Test
	public void reopenKeepsCatalogRowsAndIndexes() throws Exception {
		Table p = people();
		// Deleting row 2 and adding id 4 leaves 1:n1 3:n3 4:n4, which must survive the reopen.
		p.deleteRow(2, t);
		add(p, 4);
		t.commit(1);
		String before = rows(p);
		Vector catalog = names();
		reopen();
		assertEquals(catalog, names());
		p = db.getTable("people");
		assertEquals(before, rows(p));
		Vector v = new Vector();
		p.getRowByValue("id", 3, v);
		assertEquals("n3", v.elementAt(2));
		assertEquals("n4", p.getValueByValue("id", 4, p.getColByName("name")));
		assertNull(p.getValueByValue("id", 99, p.getColByName("name")));
		assertEquals("n4", found(4));
		// The deleted id 2 is gone from the reloaded index as well as the table.
		assertEquals("", found(2));
		add(p, 5);
		assertEquals("n5", found(5));
	}

	@Test(timeout = 20000)
	public void rollbackUndoesInsertsAndDeletes() throws Exception {
		Table p = people();
		add(p, 4);
		p.deleteRow(1, t);
		assertEquals("", found(1));
		db.getJournal().rollback(t);
		assertEquals("1:n1 2:n2 3:n3 ", rows(p));
		assertEquals("n1", found(1));
		assertEquals("", found(4));
		add(p, 5);	// a journal record it cannot read stops the rollback
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file("shop.jrl"), "rw")) {
			// Sets the last four bytes of the journal, written by add(p, 5), to zero so the next
			// rollback meets an unreadable record.
			f.seek(f.length() - 4);
			f.writeInt(0);
		}
		assertThrows(java.sql.SQLException.class, () -> db.getJournal().rollback(t));
	}

	@Test
	public void oppositeLocksDetectDeadlock() throws Exception {
		Table a = people();
		Table b = new Table("b", db, t);
		new IntegerColumn(b, "x");
		b.createFile(t, true);
		t.commit(1);
		Transaction t2 = db.dbOpen(prp, null, null);
		a.lock(t);
		b.lock(t2);
		// t2 holds b, so this lock blocks in its own thread. The loop waits until t records that
		// it is waiting for t2.
		Thread th = new Thread(() -> b.lock(t));
		th.setDaemon(true);
		th.start();
		while (t.waitingFor != t2) Thread.sleep(5);
		try {
			// t2 now asks for a, held by t, which is waiting for t2. This cycle must be refused
			// with a Deadlock detected message.
			a.lock(t2);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Deadlock detected"));
		}
		// Rolling back t2 frees b, so the waiting thread gets it and t ends holding a and b.
		db.getJournal().rollback(t2);
		th.join(5000);
		assertSame(t, b.transaction);
		assertEquals(2, t.lockCount());
	}

	@Test
	public void uncleanStopRecovers() throws Exception {
		Table p = people();
		add(p, 4);
		p.deleteRow(1, t);
		// Row 4 is added and row 1 deleted but not committed. After close(true), open with
		// recoveryPolicy=1 must return the three committed rows.
		db.close(true);
		open();
		assertEquals("1:n1 2:n2 3:n3 ", rows(db.getTable("people")));
		assertEquals("n1", found(1));
		assertEquals("", found(4));
	}

	@Test
	public void defaultPolicyAsksBeforeRecovering() throws Exception {
		add(people(), 4);
		db.close(true);
		InputStream in = System.in;
		try {
			// Answering n makes open fail. The database is then removed from the registry so that
			// the second open, answered y, builds it again and recovers.
			System.setIn(new ByteArrayInputStream("n\n".getBytes()));
			try {
				open();
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage().contains("not shut down cleanly"));
			}
			Database.removeDatabase(db);
			System.setIn(new ByteArrayInputStream("y\n".getBytes()));
			open();
			assertEquals("1:n1 2:n2 3:n3 ", rows(db.getTable("people")));
		} finally {
			System.setIn(in);
		}
	}
}
