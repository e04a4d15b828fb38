/*
 * Runs the engine end to end through JDBC connections. It covers a table encrypted by a row cipher
 * registered on the open database, row triggers that log each event with its transaction, and
 * recovery after a child JVM halts in the middle of a transaction. props returns null, so setUp
 * opens nothing; each test writes the properties file with url and connects through DriverManager.
 * Database.getDatabase(url) then reaches the instance the connection opened, so the cipher or the
 * triggers can be registered on it.
 */
package db;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.sql.*;
import java.util.Vector;
import org.junit.*;

public class EndToEndTest extends DbCase {
	/**
	 * A null keeps DbCase.setUp from opening its own Database, so the connections made here are
	 * the only users of the files.
	 */
	protected String props() {
		return null;
	}

	/** A new connection whose table e is encrypted. */
	Connection reconnect() throws Exception {
		// The cipher is registered after the connection opens and before any statement reads e,
		// and each new connection gets a fresh Xor through this method.
		Connection c = DriverManager.getConnection(url);
		Database.getDatabase(url).setTableEncryption("e", new Xor());
		return c;
	}

	/** XOR of every byte (the engine keeps byte 0 clear) with the row number and a key. */
	static class Xor implements TableEncrypt {
		/**
		 * The mask depends on the row number and the last key, so the same text in two rows gives
		 * different bytes; the compound assignment narrows the int result back to a byte.
		 */
		public void Encrypt(String table, byte[] row, int rowNum, int[] keys) {
			for (int i = 0; i < row.length; i++) row[i] ^= 0x55 + rowNum + keys[keys.length - 1];
		}
		public void Decrypt(String table, byte[] row, int rowNum, int[] keys) {
			// XOR with the same mask twice gives back the input, so decrypting is encrypting
			// again.
			Encrypt(table, row, rowNum, keys);
		}
	}

	@Test
	public void encryptedTable() throws Exception {
		Connection c = DriverManager.getConnection(url(""));
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE e (id INT PRIMARY KEY, name CHAR(10))");
		// Registered before the first INSERT, so every row of e is written through the cipher.
		Database.getDatabase(url).setTableEncryption("e", new Xor());
		for (int i = 1; i <= 4; i++) s.executeUpdate("INSERT INTO e VALUES (" + i + ", 'secret" + i + "')");
		s.executeUpdate("DELETE FROM e WHERE id = 2");
		s.executeUpdate("UPDATE e SET name = 'hidden' WHERE id = 3");
		c.setAutoCommit(false);
		s.executeUpdate("UPDATE e SET name = 'gone' WHERE id = 1");
		s.executeUpdate("DELETE FROM e WHERE id = 4");
		// The rolled-back UPDATE and DELETE must leave the auto-committed rows as they were, which
		// the select below checks.
		c.rollback();
		c.setAutoCommit(true);
		assertEquals("1,secret1 3,hidden 4,secret4", rows(c, "SELECT id, name FROM e"));
		c.close();
		String file = new String(Files.readAllBytes(file("e.tbl").toPath()), "ISO-8859-1");
		// Looks for the names both as plain bytes and with a zero byte between letters, reading
		// the file as one char per byte.
		assertFalse(file, file.contains("s\0e\0c") || file.contains("h\0i\0d") || file.contains("secret"));
		// A fresh connection must decrypt what the file holds to give the same rows.
		c = reconnect();
		s = c.createStatement();
		assertEquals("1,secret1 3,hidden 4,secret4", rows(c, "SELECT id, name FROM e"));
		assertEquals("4,secret4", rows(c, "SELECT id, name FROM e WHERE name = 'secret4'"));
		s.executeUpdate("INSERT INTO e VALUES (5, 'five')");
		assertEquals("1,secret1 3,hidden 4,secret4 5,five", rows(c, "SELECT id, name FROM e ORDER BY id"));
		s.executeUpdate("ALTER TABLE e ADD n INT");
		s.executeUpdate("UPDATE e SET n = id * 10 WHERE id > 3");
		// The added column n stays null in the rows the UPDATE skipped (ids 1 and 3) and is id *
		// 10 in the others.
		assertEquals("secret1,null,1 hidden,null,3 secret4,40,4 five,50,5", rows(c, "SELECT name, n, id FROM e ORDER BY id"));
		s.executeUpdate("ALTER TABLE e DROP name");
		Table e = Database.getDatabase(url).getTable("e");
		Vector v = new Vector();
		e.getRow(e.getRowCount(), v);   // the last row moved, read straight from the file
		assertEquals("[0, 4, 40]", v.toString());
		assertEquals("1,null 3,null 4,40 5,50", rows(c, "SELECT * FROM e ORDER BY id"));
		c.close();
		c = reconnect();
		s = c.createStatement();
		assertEquals("1,null 3,null 4,40 5,50", rows(c, "SELECT * FROM e ORDER BY id"));
		assertEquals(1, s.executeUpdate("UPDATE e SET n = 41 WHERE id = 4"));   // found by the key index
		assertEquals("41", rows(c, "SELECT n FROM e WHERE id = 4"));
		c.close();
	}

	@Test
	public void triggers() throws Exception {
		Connection c = DriverManager.getConnection(url(""));
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE t (id INT, name CHAR(10))");
		Database db = Database.getDatabase(url);
		// Both trigger objects share this buffer, so one string shows the order of all their
		// events.
		final StringBuffer b = new StringBuffer();
		final Vector tids = new Vector();
		class Trig implements idbTrigger {
			String n;
			int ev;
			Trig(String n, int ev) {
				this.n = n;
				this.ev = ev;
			}
			void log(String e, Object row, long tid) {
				// Transaction ids are replaced by their order of first appearance, so the expected
				// log reads 0, 1, 2 whatever ids the engine hands out.
				if (!tids.contains(tid)) tids.addElement(tid);
				b.append(n + e + row + tids.indexOf(tid) + " ");
			}
			public int getEvents() {
				return ev;
			}
			public void onAdd(Vector row, long tid) {
				log("add", row, tid);
			}
			public void onDelete(Vector row, long tid) {
				log("del", row, tid);
			}
			public void preUpdate(Vector row, long tid) {
				log("pre", row, tid);
			}
			public void onUpdate(Vector row, long tid) {
				log("upd", row, tid);
			}
			public void onCommit(long tid) {
				log("commit", "", tid);
			}
			public void onRollback(long tid) {
				log("rollback", "", tid);
			}
		}
		// Per the expected log, this trigger gets add, pre, upd, del, commit and rollback events,
		// while A gets only add and rollback.
		Trig all = new Trig("", 0x1f);
		db.addTrigger("t", all);
		Trig a = new Trig("A", 4 | 8);
		db.addTrigger("t", a);
		c.setAutoCommit(false);
		s.executeUpdate("INSERT INTO t VALUES (1, 'x')");
		c.commit();
		s.executeUpdate("UPDATE t SET name = 'y' WHERE id = 1");
		assertThrows(SQLException.class, () -> s.executeUpdate("UPDATE t SET id = 'abc'"));	// no upd
		s.executeUpdate("DELETE FROM t");
		s.executeUpdate("INSERT INTO t VALUES (2, 'z')");
		c.rollback();
		// From here only A listens, so the commit of row 3 logs just Aadd and no commit entry.
		db.removeTrigger("t", all);
		s.executeUpdate("INSERT INTO t VALUES (3, 'w')");
		c.commit();
		assertEquals("add[1, x]0 Aadd[1, x]0 commit0 pre[1, x]1 upd[1, y]1 pre[1, y]1 del[1, y]1 add[2, z]1 Aadd[2, z]1 rollback1 Arollback1 Aadd[3, w]2 ",
			b.toString());
		assertEquals("1,x 3,w", rows(c, "SELECT id, name FROM t"));
		db.removeTrigger("t", a);
		// Removing a trigger that is no longer registered returns without throwing.
		db.removeTrigger("t", a);
		try {
			// Triggers on a system catalog table are refused with an SQLException.
			db.addTrigger("shop$db$tables", all);
			fail();
		}
		catch (SQLException e) {
			assertTrue(e.getMessage().contains("system tables"));
		}
		c.close();
	}

	/** killedProcessRecovers' child: commits rows, changes more with auto-commit off and halts in the middle. */
	public static void main(String[] a) throws Exception {
		// Takes the JDBC URL as its only argument.
		Connection c = DriverManager.getConnection(a[0]);
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE r (id INT PRIMARY KEY, name CHAR(10))");
		s.executeUpdate("INSERT INTO r VALUES (1, 'kept')");
		c.setAutoCommit(false);
		s.executeUpdate("INSERT INTO r VALUES (2, 'kept')");
		c.commit();
		s.executeUpdate("INSERT INTO r VALUES (3, 'lost')");
		s.executeUpdate("DELETE FROM r WHERE id = 1");
		s.executeUpdate("UPDATE r SET name = 'lost' WHERE id = 2");
		// halt ends the JVM at once with status 3 and neither closes the connection nor runs
		// shutdown hooks, so the insert of 3, the delete of 1 and the rename of 2 stay
		// uncommitted.
		Runtime.getRuntime().halt(3);
	}

	@Test
	public void killedProcessRecovers() throws Exception {
		// The recovery line goes into shop.prp before the child starts, so both processes read the
		// same settings.
		url("recoveryPolicy=1\n");
		// Starts this class's main in a new JVM with the same class path and the URL; inheritIO
		// passes the child's output to this console.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DnoBanner=1", "-cp",
			System.getProperty("java.class.path"), getClass().getName(), url).inheritIO().start();
		// Status 3 shows the child got as far as halt rather than failing earlier.
		assertEquals(3, p.waitFor());
		Connection c = DriverManager.getConnection(url);
		Statement s = c.createStatement();
		assertEquals("1,kept 2,kept", rows(c, "SELECT id, name FROM r ORDER BY id"));
		// Inserting id 3 again shows the halted insert left no row and no primary key entry
		// behind.
		s.executeUpdate("INSERT INTO r VALUES (3, 'new')");
		assertEquals("3,new", rows(c, "SELECT id, name FROM r WHERE id = 3"));
		c.close();
	}
}
