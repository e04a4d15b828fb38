package db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;
import java.util.Vector;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

/** What the tests share: a database "shop" in a temp folder, its SQL and its results as text. */
public abstract class DbCase {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	@Rule
	public TestName test = new TestName();
	protected String url;
	String prp;
	Database db;
	Transaction t;

	/** Lines the properties file holds after tablePath; null: the test opens the database itself. */
	protected String props() {
		return "";
	}

	@Before
	public void setUp() throws Exception {
		if (props() != null) {
			url(props());
			open();
		}
	}

	@After
	public void tearDown() throws Exception {
		if (db != null) db.close();
	}

	protected File file(String name) {
		return new File(dir.getRoot(), name);
	}

	/** Its path as a properties file holds it. */
	protected String path(String name) {
		return file(name).getPath().replace('\\', '/');
	}

	/** Writes shop.prp (tablePath=the temp folder, then these lines); returns its JDBC URL. */
	protected String url(String props) throws Exception {
		prp = file("shop.prp").getPath();
		Files.write(file("shop.prp").toPath(), ("tablePath=" + path("") + "\n" + props).getBytes());
		return url = "jdbc:idb:" + prp;
	}

	/** Opens the database of the properties file as a user of the db calls does. */
	void open() throws Exception {
		Database.getDatabase(url);
		db = new Database(url);
		Database.addDatabase(db);
		t = db.dbOpen(prp, null, null);
	}

	void reopen() throws Exception {
		db.close();
		open();
	}

	SQLProg x(String sql) throws Exception {
		return db.execQuery(sql, t);
	}

	/** The result's rows, values by comma, rows by space. */
	String q(String sql) throws Exception {
		Table r = x(sql).resultTable;
		StringBuffer b = new StringBuffer();
		Vector v = new Vector();
		for (int i = 1; i <= r.getRowCount(); i++) {
			r.getRow(i, v);
			for (int j = 1; j < v.size(); j++)
				b.append(j > 1 ? "," : i > 1 ? " " : "").append(((Column) r.getColList().elementAt(j)).toString(v.elementAt(j)));
		}
		return b.toString();
	}

	void fails(String sql, String message) {
		try {
			x(sql);
			fail(sql);
		}
		catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains(message));
		}
	}

	/** The rows of a query through JDBC, values by comma, rows by space. */
	protected static String rows(Connection c, String sql) throws SQLException {
		StringBuilder b = new StringBuilder();
		ResultSet r = c.createStatement().executeQuery(sql);
		for (int n = r.getMetaData().getColumnCount(); r.next(); b.append(' '))
			for (int i = 1; i <= n; i++)
				b.append(i > 1 ? "," : "").append(r.getString(i));
		r.close();
		return b.toString().trim();
	}
}
