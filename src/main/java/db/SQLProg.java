package db;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/** One SQL statement, parsed and run. */
public class SQLProg {
	Database database;
	Transaction transaction;
	matchedTokens tokens;
	public Table resultTable;
	public int updateCount;   // rows inserted, updated or deleted
	int rowsRead;
	boolean noWhere, alwaysTrue;
	String sql;
	Object top;               // the node the statement starts at
	Vector tables, aliases;   // of the statement's FROM list

	static final String[] STATEMENTS = {"select_statement", "insert_statement",
		"update_statement", "delete_statement", "create_table_statement", "drop_table_statement",
		"commit_statement", "rollback_statement", "shutdown_statement", "create_index_statement",
		"drop_index_statement", "alter_table_statement"};

	/** Parses sql; execute runs it, again after new setParam values when prepared. */
	public SQLProg(Database db, String sql, boolean prepared, Transaction tx) throws SQLException {
		this(db, Database.sqlToken.parse(sql, db), tx);
		this.sql = sql;
	}

	/** A sub-query at the current node of tokens. */
	SQLProg(Database db, matchedTokens tokens, Transaction tx) throws SQLException {
		database = db;
		transaction = tx;
		this.tokens = tokens;
		top = tokens.mark();
	}

	/**
	 * Runs the statement. An auto-commit transaction (commitMode 1) commits after it, or rolls
	 * back when it fails.
	 */
	public void execute() throws SQLException {
		database.checkOpen();
		tokens.push(top);
		resultTable = null;
		updateCount = 0;
		int s = statement();
		Transaction tx = transaction;
		if (s == 6 || s == 7) {
			if (tx != null && s == 6)
				tx.commit(1);
			else if (tx != null)
				database.journal.rollback(tx);
			return;
		}
		if (s == 8) {
			database.closeAll(false);
			return;
		}
		if (s > 0 && database.readOnly)
			throw new SQLException("Database is read only");
		boolean auto = tx != null && tx.commitMode != 0;
		try {
			switch (s) {
			case 0:
				select();
				break;
			case 1:
				insert();
				break;
			case 2:
			case 3:
				change(s == 2);
				break;
			case 4:
				createTable();
				break;
			case 5:
				tokens.skip(1);
				Table t = findTable(string("tableName"));
				t.lock(tx);
				t.dropTable(tx);
				break;
			case 9:
				createIndex();
				break;
			case 10:
				dropIndex();
				break;
			case 11:
				alterTable();
			}
		}
		catch (Throwable e) {
			if (auto)
				database.journal.rollback(tx);
			throw rethrow(e);
		}
		if (auto)
			tx.commit(1);
		if (resultTable != null && database.exportSQL != 0)
			resultTable.exportText(sql);
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/** Moves to the statement node and returns its place in STATEMENTS. */
	int statement() throws SQLException {
		for (int i = 0; i < STATEMENTS.length; i++)
			if (STATEMENTS[i].equals(tokens.name()))
				return i;
		tokens.skip(1);
		for (int i = 0; i < STATEMENTS.length; i++)
			if (tokens.accept(STATEMENTS[i])) {
				tokens.push(STATEMENTS[i]);
				return i;
			}
		throw new SQLException("Statement not supported yet: " + tokens.name());
	}

	/** A sub-query run for the outer rows at rowPos; one that refers to them is for later. */
	void run(Vector outerTables, Vector outerAliases, int[] rowPos) throws SQLException {
		if (!"select_statement".equals(tokens.name()))
			tokens.push("select_statement");
		select();
		rowsRead = rowPos == null ? 0 : rowPos.length;
	}

	public void setParam(int i, Object value) throws SQLException {
		Object[] p = tokens.params;
		if (p == null || i >= p.length) {
			tokens.params = new Object[i + 1];
			if (p != null)
				System.arraycopy(p, 0, tokens.params, 0, p.length);
		}
		tokens.params[i] = value;
	}

	String string(String name) {
		Object v = tokens.get(name);
		return v == null ? null : v.toString();
	}

	Table findTable(String name) throws SQLException {
		Table t = database.getTable(name);
		if (t == null)
			throw new SQLException("Table not found: " + name);
		return t;
	}

	/** The FROM list into tables and aliases (the alias or the table name), each table locked. */
	void from() throws SQLException {
		tables = new Vector(4);
		aliases = new Vector(4);
		Object mark = tokens.push("from_clause");
		tokens.skip(4);
		Vector refs = tokens.getList("table_ref");
		for (int i = 0; i < refs.size(); i++) {
			tokens.push(refs.elementAt(i));
			tokens.skip(1);
			String name = string("tableName");
			Table t = findTable(name);
			t.lock(transaction);
			tables.addElement(t);
			aliases.addElement(tokens.accept("alias") ? string("alias") : name);
		}
		tokens.push(mark);
	}

	/** Builds resultTable from the select list for each row Search gives, then orders it. */
	void select() throws SQLException {
		tokens.skip(1);
		Object st = tokens.mark();
		from();
		Vector exprs = new Vector(), names = new Vector();
		tokens.push("select_list");
		tokens.skip(1);
		Vector items = tokens.getList("select_item");
		for (int i = 0; i < items.size(); i++) {
			tokens.push(items.elementAt(i));
			tokens.skip(1);
			if (tokens.accept("star")) {
				Object q = tokens.get("star");
				for (int j = 0; j < tables.size(); j++) {
					String a = (String) aliases.elementAt(j);
					Table t = (Table) tables.elementAt(j);
					if (q instanceof String && !a.equalsIgnoreCase((String) q)
						&& !t.getTableName().equalsIgnoreCase((String) q))
						continue;
					Vector cols = t.getColList();
					for (int k = 1; k < cols.size(); k++) {
						expression e = new expression((Column) cols.elementAt(k), a);
						e.tableIndex = j;
						exprs.addElement(e);
						names.addElement(e.name);
					}
				}
				continue;
			}
			expression e = new expression(tokens, tables, aliases);
			exprs.addElement(e);
			names.addElement(tokens.accept("alias") ? string("alias") : e.name);
		}
		tokens.push(st);
		Search search = new Search(this, tables, aliases, null, false);
		Table r = new Table(database.nextTempName(), database, true, false);
		for (int i = 0; i < exprs.size(); i++) {
			expression e = (expression) exprs.elementAt(i);
			Column c = e.column();
			int type = c != null ? c.getType() : e.kind == 1 ? 3 : e.precision;
			Column n = makeColumn(r, (String) names.elementAt(i), type,
				c instanceof StringColumn ? ((StringColumn) c).maxLength : 255);
			if (c instanceof CurrencyColumn)
				((CurrencyColumn) n).decimals = ((CurrencyColumn) c).decimals;
		}
		r.createFile(null, false);
		if (tables.size() == 1) {
			r.underlyingTable = (Table) tables.elementAt(0);
			r.growArray = new GrowArray();
		}
		resultTable = r;
		Vector row = new Vector(exprs.size() + 1);
		Hashtable seen = tokens.accept("DISTINCT") ? new Hashtable() : null;
		int[] rowPos;
		while ((rowPos = search.nextRow()) != null) {
			row.removeAllElements();
			row.addElement(Table.NOT_DELETED);
			for (int i = 0; i < exprs.size(); i++)
				row.addElement(((expression) exprs.elementAt(i)).evaluate(rowPos));
			if (seen == null || seen.put(row.clone(), row) == null)
				r.addRow(row, null, rowPos[0]);
		}
		tokens.push(st);
		if (tokens.accept("order_clause")) {
			tokens.push("order_clause");
			tokens.skip(1);
			Vector list = tokens.getList("order_item");
			for (int i = 0; i < list.size(); i++) {
				tokens.push(list.elementAt(i));
				tokens.skip(1);
				String n = string("orderName");
				int dot = n.lastIndexOf('.');
				r.addOrderBy(dot < 0 ? null : n.substring(0, dot), n.substring(dot + 1),
					tokens.accept("DESC"));
			}
			int n = r.getRowCount();
			for (int i = n / 2 - 1; i >= 0; i--)
				sift(r, i, n);
			for (int i = n - 1; i > 0; i--) {
				swap(r, 0, i);
				sift(r, 0, i);
			}
		}
		tokens.push(st);
	}

	/** Heap sort step over the 0-based rows of t by its lt. */
	static void sift(Table t, int i, int n) {
		for (int c; (c = 2 * i + 1) < n; i = c) {
			if (c + 1 < n && t.lt(c, c + 1))
				c++;
			if (!t.lt(i, c))
				return;
			swap(t, i, c);
		}
	}

	/** Table.swap leaves the underlying rows in place, so they are swapped here. */
	static void swap(Table t, int i, int j) {
		t.swap(i, j);
		GrowArray g = t.growArray;
		if (g != null) {
			int x = g.values[i];
			g.values[i] = g.values[j];
			g.values[j] = x;
		}
	}

	static Column makeColumn(Table t, String name, int type, int len) throws SQLException {
		Database d = t.database;
		switch (type) {
		case 1:
			return new ByteColumn(t, name);
		case 2:
			return new IntegerColumn(t, name);
		case 3:
			return new StringColumn(t, name, len);
		case 5:
			return new DateColumn(t, name, d.dateFormat);
		case 6:
			return new CurrencyColumn(t, name, d.currencySymbol, d.currencyDecimal);
		case 7:
			return new FloatColumn(t, name);
		case 8:
			return new DoubleColumn(t, name);
		case 10:
			return new BlobColumn(t, name, 0);
		case 11:
			return new Char1Column(t, name, len);
		}
		return new LongColumn(t, name);
	}

	static final String[] TYPES = {"BYTE", "INT", "CHAR", "LONG", "DATE", "CURRENCY", "FLOAT",
		"DOUBLE", "INTEGER", "BINARY", "CHAR1", "TINYINT", "SMALLINT", "VARCHAR", "BIGINT",
		"REAL", "BLOB"};
	static final int[] TYPE_CODES = {1, 2, 3, 4, 5, 6, 7, 8, 2, 10, 11, 1, 2, 3, 4, 7, 10};

	/** CREATE TABLE: columns by type word with their options, then the file and primary key. */
	void createTable() throws SQLException {
		tokens.skip(1);
		Object st = tokens.mark();
		Table t = new Table(string("tableName"), database, transaction);
		try {
			Vector defs = tokens.getList("column_def");
			for (int i = 0; i < defs.size(); i++) {
				tokens.push(defs.elementAt(i));
				columnDef(t);
			}
			t.createFile(transaction, true);
		}
		catch (Throwable e) {
			try {
				t.raf.close();
				t.tableFile.delete();
			}
			catch (Exception x) {
			}
			throw rethrow(e);
		}
		tokens.push(st);
	}

	/** A column_def (the current node) made on t, with its options. */
	Column columnDef(Table t) throws SQLException {
		tokens.skip(1);
		String name = string("colName"), word = string("typeName").toUpperCase();
		int type = 0;
		for (int j = 0; j < TYPES.length; j++)
			if (TYPES[j].equals(word))
				type = TYPE_CODES[j];
		if (type == 0)
			throw new SQLException("Unknown type: " + word);
		if (t.checkColName(name))
			throw new SQLException("Duplicate column: " + name);
		Column c = makeColumn(t, name, type,
			tokens.accept("length") ? Integer.parseInt(string("length")) : 1);
		String[] flags = {"PRIMARY_KEY", "UNIQUE", "NOT_NULL", "", "AUTO_INCREMENT"};
		for (int j = 0; j < flags.length; j++)
			if (j != 3 && tokens.accept(flags[j]))
				c.setFlag(j + 1, true);
		Object d = tokens.accept("default") ? tokens.get("default") : null;
		if (d instanceof String)
			c.setParameter(4, d);
		if (tokens.accept("cache_type"))
			c.setCacheCondition(database.parseCacheType(string("cache_type")),
				Integer.parseInt(string("cache_amount")));
		return c;
	}

	/** INSERT of one row: named columns, or all in order; the rest take their default. */
	void insert() throws SQLException {
		tokens.skip(1);
		Object st = tokens.mark();
		Table t = findTable(string("tableName"));
		t.lock(transaction);
		Vector names = new Vector();
		Vector cols = t.getColList();
		if (tokens.accept("column_list")) {
			tokens.push("column_list");
			tokens.skip(1);
			Vector list = tokens.getList("colName");
			for (int i = 0; i < list.size(); i++) {
				tokens.push(list.elementAt(i));
				names.addElement(tokens.value().toString());
			}
		}
		else {
			for (int i = 1; i < cols.size(); i++)
				names.addElement(((Column) cols.elementAt(i)).getName());
		}
		tokens.push(st);
		tokens.push("value_list");
		tokens.skip(1);
		Vector values = tokens.getList("expr");
		if (values.size() != names.size())
			throw new SQLException(names.size() + " columns but " + values.size() + " values");
		Hashtable row = new Hashtable();
		Vector none = new Vector(0);
		for (int i = 0; i < values.size(); i++) {
			Column c = t.getColByName((String) names.elementAt(i));
			if (c == null)
				throw new SQLException("Column not found: " + names.elementAt(i));
			tokens.push(values.elementAt(i));
			expression e = new expression(tokens, none, none);
			Object v = e.evaluate(null);
			if (v != null && !e.isNull)
				row.put(c.getName(), v);
		}
		t.addRow(row, transaction);
		updateCount = 1;
		tokens.push(st);
	}

	/**
	 * UPDATE (as delete plus add with Table.updating set) or DELETE of the rows the WHERE clause
	 * finds, collected first: a re-added row lands at the end, where the scan would meet it again.
	 */
	void change(boolean update) throws SQLException {
		tokens.skip(1);
		Object st = tokens.mark();
		Table t = findTable(string("tableName"));
		t.lock(transaction);
		tables = new Vector(1);
		tables.addElement(t);
		aliases = new Vector(1);
		aliases.addElement(t.getTableName());
		Vector cols = new Vector(), exprs = new Vector();
		if (update) {
			Vector list = tokens.getList("assignment");
			for (int i = 0; i < list.size(); i++) {
				tokens.push(list.elementAt(i));
				tokens.skip(1);
				String name = string("colName");
				int c = t.getColIndex(name);
				if (c < 1)
					throw new SQLException("Column not found: " + name);
				cols.addElement(Integer.valueOf(c));
				exprs.addElement(new expression(tokens, tables, aliases));
			}
			tokens.push(st);
		}
		Search search = new Search(this, tables, aliases, null, false);
		GrowArray rows = new GrowArray();
		int[] rowPos;
		while ((rowPos = search.nextRow()) != null)
			rows.add(rowPos[0]);
		boolean noAutoInc = t.noAutoInc;
		t.updating = update;
		t.noAutoInc = true;
		try {
			Vector row = new Vector(t.getColCount());
			for (int i = 0; i < rows.count; i++) {
				int r = rows.values[i];
				Vector old = null;
				if (update) {
					t.getRow(r, row);
					row.setElementAt(Table.NOT_DELETED, 0);
					old = (Vector) row.clone();
					int[] pos = {r};
					for (int j = 0; j < cols.size(); j++)
						row.setElementAt(((expression) exprs.elementAt(j)).evaluate(pos),
							((Integer) cols.elementAt(j)).intValue());
				}
				t.deleteRow(r, transaction);
				if (update)
					try {
						t.addRow(row, transaction);
					}
					catch (Exception e) {   // refused: the old row goes back
						t.addRow(old, transaction);
						throw e;
					}
			}
		}
		finally {
			t.updating = false;
			t.noAutoInc = noAutoInc;
		}
		updateCount = rows.count;
		tokens.push(st);
	}

	/** CREATE [UNIQUE] INDEX: the index builds its entries, joins the table and the catalog. */
	void createIndex() throws SQLException {
		tokens.skip(1);
		Object st = tokens.mark();
		Table t = findTable(string("tableName"));
		t.lock(transaction);
		Vector names = new Vector();
		Vector list = tokens.getList("colName");
		for (int i = 0; i < list.size(); i++) {
			tokens.push(list.elementAt(i));
			names.addElement(tokens.value().toString());
		}
		tokens.push(st);
		new indexTable(t, names, string("indexName"), tokens.accept("UNIQUE"), transaction);
	}

	/** DROP INDEX: the index leaves its table and the catalog. */
	void dropIndex() throws SQLException {
		tokens.skip(1);
		String name = string("indexName");
		Table t = findTable(name);
		if (!(t instanceof indexTable))
			throw new SQLException("Not an index: " + name);
		((indexTable) t).base.lock(transaction);
		t.dropTable(transaction);
	}

	/**
	 * ALTER TABLE t ADD: the column is made on t and dropLastColumn rebuilds the file with it,
	 * under a new table object and IDs, which is locked in place of t. ALTER TABLE t DROP:
	 * removeColumn shifts the records in place.
	 */
	void alterTable() throws SQLException {
		tokens.skip(1);
		Table t = findTable(string("tableName"));
		t.lock(transaction);
		if (!tokens.accept("column_def")) {
			String name = string("colName");
			Column c = t.getColByName(name);
			if (c == null || c == t.controlColumn)
				throw new SQLException("Column not found: " + name);
			t.removeColumn(t.tableName, c);
			return;
		}
		tokens.push("column_def");
		int n = t.columns.size(), len = t.recordLength;
		try {
			Column c = columnDef(t);
			// rows that exist get the default: a column that cannot hold it is refused here
			if (!c.nullAllowed && c.defaultValue == null && t.rowCount > t.deletedRows)
				throw new SQLException("Column " + c.name + " needs a value in every row");
		}
		catch (Throwable e) {
			t.columns.setSize(n);
			t.recordLength = len;
			throw rethrow(e);
		}
		t.dropLastColumn();
		t = findTable(t.tableName);
		t.lock(transaction);   // so commit saves its counts
		for (int i = 0; i < t.indexes.size(); i++)
			((indexTable) t.indexes.elementAt(i)).base = t;
	}
}
