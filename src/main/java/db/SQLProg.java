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
	Vector tables, aliases;   // the FROM chain: a sub-query's outer tables, then its own
	int own;                  // the slot of the first own table
	Vector outerTables, outerAliases;   // a sub-query's outer rows, as run gives them
	int[] outerPos;
	Table last;               // a sub-query's previous result
	// one select while its rows come: the search, select list, grouping and outer join state
	Search search, joinTest, where;
	Vector exprs, row, groupBy, aggs;
	Hashtable seen;
	Table grouped;            // the rows found when grouping: own tables' positions, group values
	int kept, nullSide;
	boolean[] hit;
	boolean second;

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
		// DDL commits the work before it and itself: the journal undoes rows, not files
		boolean ddl = s == 4 || s == 5 || s > 8, auto = tx != null && (tx.commitMode != 0 || ddl);
		if (ddl && tx != null)
			tx.commit(1);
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
				drop(t);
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
			throw Column.sneakyThrow(e);
		}
		if (auto)
			tx.commit(1);
		if (resultTable != null && database.exportSQL != 0)
			resultTable.exportText(sql);
	}

	/** Drops t; catalog rows that a rollback or recovery puts back keep their IDs. */
	void drop(Table t) throws SQLException {
		Table[] cat = {database.colsTable, database.tablesTable, database.indexesTable};
		for (int i = 0; i < 3; i++)
			cat[i].noAutoInc = true;
		try {
			t.dropTable(transaction);
		}
		finally {
			for (int i = 0; i < 3; i++)
				cat[i].noAutoInc = false;
		}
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

	/**
	 * A sub-query run for the outer rows at rowPos: the outer tables come first in its FROM chain,
	 * so its expressions may read them. rowsRead is then the lowest slot the result read.
	 */
	void run(Vector outerTables, Vector outerAliases, int[] rowPos) throws SQLException {
		if (last != null)
			last.dropTable(null);
		this.outerTables = outerTables;
		this.outerAliases = outerAliases;
		outerPos = rowPos;
		if (!"select_statement".equals(tokens.name()))
			tokens.push("select_statement");
		select();
		last = resultTable;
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

	/** The FROM list, after any outer query's tables, into tables and aliases (alias or name), each locked. */
	void from() throws SQLException {
		tables = outerTables == null ? new Vector(4) : (Vector) outerTables.clone();
		aliases = outerAliases == null ? new Vector(4) : (Vector) outerAliases.clone();
		own = tables.size();
		Object mark = tokens.push("from_clause");
		tokens.skip(4);
		if (tokens.getList("join_spec").size() > 1)
			throw new SQLException("Nested joins not supported yet");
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

	/**
	 * Builds resultTable from the select list for each row found (grouped when asked), then
	 * orders it. Search finds the rows of inner joins; outer joins and sub-queries are driven here.
	 */
	void select() throws SQLException {
		tokens.skip(1);
		Object st = tokens.mark();
		from();
		boolean several = tables.size() - own > 1;
		exprs = new Vector();
		Vector names = new Vector();
		tokens.push("select_list");
		tokens.skip(1);
		Vector items = tokens.getList("select_item");
		for (int i = 0; i < items.size(); i++) {
			tokens.push(items.elementAt(i));
			tokens.skip(1);
			if (tokens.accept("star")) {
				Object q = tokens.get("star");
				for (int j = own; j < tables.size(); j++) {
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
						names.addElement(several ? a + "." + e.name : e.name);
					}
				}
				continue;
			}
			expression e = new expression(tokens, tables, aliases);
			exprs.addElement(e);
			names.addElement(tokens.accept("alias") ? string("alias")
				: several && e.category == 1 ? e.alias + "." + e.name : e.name);
		}
		tokens.push(st);
		search = new Search(this, tables, aliases, null, false);
		Cursor[] join = null;   // a join's two tables
		tokens.push(st);
		tokens.push("from_clause");
		tokens.skip(4);
		if (tokens.accept("join")) {
			tokens.push("join");
			join = new Cursor[] {search.joinCursor("join_item", tokens), search.joinCursor("join_item2", tokens)};
		}
		aggs = new Vector();
		for (int i = 0; i < exprs.size(); i++)
			aggregates((expression) exprs.elementAt(i));
		tokens.push(st);
		groupBy = new Vector();
		if (tokens.accept("group_clause")) {
			tokens.push("group_clause");
			tokens.skip(1);
			Vector list = tokens.getList("expr");
			for (int i = 0; i < list.size(); i++) {
				tokens.push(list.elementAt(i));
				groupBy.addElement(new expression(tokens, tables, aliases));
			}
			tokens.push(st);
		}
		Search having = null;
		Vector hx = new Vector(), hc = new Vector();   // HAVING's expressions with aggregates, and copies
		if (tokens.accept("having_clause")) {
			tokens.push("having_clause");
			noWhere = alwaysTrue = true;
			try {
				having = new Search(this, tables, aliases, null, false);
			}
			finally {
				noWhere = alwaysTrue = false;
			}
			Vector list = having.collectExprs();
			for (int i = 0; i < list.size(); i++) {
				expression e = (expression) list.elementAt(i), c = new expression(database, null);
				c.replaceWith(e);   // e takes each group's value of c
				int n = aggs.size();
				aggregates(c);
				if (aggs.size() > n) {
					hx.addElement(e);
					hc.addElement(c);
				}
			}
			tokens.push(st);
		}
		grouped = null;
		if (groupBy.size() + aggs.size() > 0) {
			grouped = new Table(database.nextTempName(), database, true, false);
			for (int i = own; i < tables.size(); i++)
				new IntegerColumn(grouped, "P" + i);
			for (int i = 0; i < groupBy.size(); i++)
				column(grouped, "G" + i, (expression) groupBy.elementAt(i));
			grouped.createFile(null, false);
		}
		Table r = new Table(database.nextTempName(), database, true, false);
		for (int i = 0; i < exprs.size(); i++)
			column(r, (String) names.elementAt(i), (expression) exprs.elementAt(i));
		r.createFile(null, false);
		if (tables.size() - own == 1 && grouped == null) {
			r.underlyingTable = (Table) tables.elementAt(own);
			r.underlyingRows = new GrowArray();
		}
		resultTable = r;
		row = new Vector(exprs.size() + 1);
		seen = tokens.accept("DISTINCT") ? new Hashtable() : null;
		nullSide = kept = -1;
		second = false;
		if (join != null && (join[0].isOuter() || join[1].isOuter())) {
			// Search gives no rows: the rows kept (join[0] unless RIGHT) meet every null side row
			joinTest = search.right != null ? search.right : search.left;
			where = search.right != null ? search.left : null;
			boolean right = !join[0].isOuter();
			kept = join[right ? 1 : 0].slot;
			nullSide = join[right ? 0 : 1].slot;
			hit = new boolean[((Table) tables.elementAt(nullSide)).getRowCount() + 1];
			combine(own, newPos());
			second = search.cursors[nullSide].isOuter();   // FULL: then the null side rows nothing met
			if (second)
				combine(own, newPos());
		}
		else if (outerPos != null)   // a sub-query: the outer rows stay as given
			combine(own, newPos());
		else {
			int[] rowPos;
			while ((rowPos = search.nextRow()) != null)
				row(rowPos);
		}
		if (grouped != null)
			try {
				group(st, having, hx, hc);
			}
			finally {
				noWhere = false;
				grouped.dropTable(null);
			}
		int m = Math.min(lowest(search), lowest(having));
		Vector all = new Vector(exprs);
		all.addAll(groupBy);
		all.addAll(hc);
		for (int i = 0; i < all.size(); i++)
			m = Math.min(m, ((expression) all.elementAt(i)).level());
		rowsRead = m;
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

	/** Row positions with the outer query's rows first. */
	int[] newPos() {
		int[] pos = new int[tables.size()];
		if (outerPos != null)
			System.arraycopy(outerPos, 0, pos, 0, own);
		return pos;
	}

	/** The aggregate functions in e, into aggs. */
	void aggregates(expression e) {
		if (e == null)
			return;
		if (e.category == 4)
			aggs.addElement(e);
		else {
			aggregates(e.left);
			aggregates(e.right);
		}
	}

	/** The lowest slot s and its sub-queries read (their rowsRead: kept ones read no outer row). */
	static int lowest(Search s) {
		if (s == null)
			return Integer.MAX_VALUE;
		int m = Math.min(s.lowestLevel(), Math.min(lowest(s.left), lowest(s.right)));
		return s.subquery == null ? m : Math.min(m, s.subquery.rowsRead);
	}

	/** Tries every row combination of the own tables from slot i on; an outer join's null side comes last. */
	void combine(int i, int[] pos) throws SQLException {
		if (i == pos.length) {
			if (nullSide < 0) {
				if (search.evaluate(pos))
					row(pos);
				return;
			}
			Table t = (Table) tables.elementAt(nullSide);
			boolean met = false;
			for (int r = 1; r <= t.getRowCount(); r++)
				if (!t.rowDeleted(r) && !(second && hit[r])) {
					pos[nullSide] = r;
					if (second || joinTest.evaluate(pos)) {
						met = hit[r] = true;
						joined(pos);
					}
				}
			pos[nullSide] = 0;
			if (!met && !second)
				joined(pos);
			return;
		}
		if (i == nullSide || i == kept && second) {
			combine(i + 1, pos);
			return;
		}
		Table t = (Table) tables.elementAt(i);
		for (int r = 1; r <= t.getRowCount(); r++)
			if (!t.rowDeleted(r)) {
				pos[i] = r;
				combine(i + 1, pos);
			}
	}

	/** A row of an outer join, kept if the WHERE clause takes it. */
	void joined(int[] pos) throws SQLException {
		if (where == null || where.evaluate(pos))
			row(pos);
	}

	/** A row found: into the result, or into grouped. */
	void row(int[] pos) throws SQLException {
		if (grouped == null) {
			out(pos);
			return;
		}
		Vector v = new Vector();
		v.addElement(Table.NOT_DELETED);
		for (int i = own; i < pos.length; i++)
			v.addElement(Integer.valueOf(pos[i]));
		for (int i = 0; i < groupBy.size(); i++)
			v.addElement(((expression) groupBy.elementAt(i)).evaluate(pos));
		grouped.addRow(v, null);
	}

	void out(int[] pos) throws SQLException {
		row.removeAllElements();
		row.addElement(Table.NOT_DELETED);
		for (int i = 0; i < exprs.size(); i++)
			row.addElement(((expression) exprs.elementAt(i)).evaluate(pos));
		if (seen == null || seen.put(row.clone(), row) == null)
			resultTable.addRow(row, null, pos[own]);
	}

	/** Each group (no GROUP BY, no rows: one empty group) aggregated, then HAVING and the select list. */
	void group(Object st, Search having, Vector hx, Vector hc) throws SQLException {
		Vector t = new Vector(), a = new Vector(), ge = new Vector(), cols = grouped.getColList();
		t.addElement(grouped);
		a.addElement(grouped.tableName);
		int w = tables.size() - own, n = grouped.getRowCount(), k = groupBy.size();
		for (int i = 1; i <= k; i++)
			ge.addElement(new expression((Column) cols.elementAt(w + i), null));
		tokens.push(st);
		noWhere = true;
		Search gs = new Search(this, t, a, null, false);
		noWhere = false;
		// an index over the group columns limits each group's scan to its rows
		indexTable ix = k == 0 ? null : new indexTable(grouped, new Vector(cols.subList(w + 1, w + k + 1)));
		gs.cursors[0].index = ix;
		boolean[] used = new boolean[n + 1];
		for (int r = n == 0 && k == 0 ? 0 : 1; r <= n; r++) {
			if (used[r])
				continue;
			Object[] values = new Object[k], acc = new Object[aggs.size()];
			long[] count = new long[acc.length];
			for (int i = 0; i < k; i++)
				values[i] = ((Column) cols.elementAt(w + 1 + i)).getValue(r);
			gs.setGroup(ge, values, ix);
			for (int[] p; (p = gs.nextRow()) != null; used[p[0]] = true) {
				// per aggregate the count of values and the sum, least or greatest value
				int[] pos = positions(p[0]);
				for (int i = 0; i < acc.length; i++) {
					expression e = (expression) aggs.elementAt(i), x = e.left;
					Object v = x == null ? null : x.evaluate(pos), c = acc[i];
					if (x != null && x.isNull)
						continue;
					count[i]++;
					char f = e.function.charAt(1);   // cOunt sUm aVg mIn mAx
					if (f == 'U' || f == 'V')
						acc[i] = e.precision == 8 ? (Object) Double.valueOf(((Number) v).doubleValue()
							+ (c == null ? 0 : ((Number) c).doubleValue())) : Long.valueOf(((Number) v).longValue()
							+ (c == null ? 0 : ((Number) c).longValue()));
					else if (f != 'O' && (c == null || ((Comparable) v).compareTo(c) * (f == 'I' ? -1 : 1) > 0))
						acc[i] = v;
				}
			}
			gs.restart();
			for (int i = 0; i < acc.length; i++) {
				expression e = (expression) aggs.elementAt(i);
				Object v = acc[i];
				if (e.function.charAt(1) == 'O')
					v = Integer.valueOf((int) count[i]);
				else if (e.function.charAt(1) == 'V' && v != null)   // currency: in its units
					v = e.precision == 6 ? (Object) Long.valueOf(Math.round(((Number) v).doubleValue() / count[i]))
						: Double.valueOf(((Number) v).doubleValue() / count[i]);
				e.isNull = v == null;
				e.value = v != null ? v : e.nullValue();
			}
			int[] pos = positions(r);
			Vector v = new Vector();
			for (int i = 0; i < hc.size(); i++) {
				expression c = (expression) hc.elementAt(i), e = new expression(database, c.evaluate(pos));
				e.isNull = c.isNull;
				v.addElement(e);
			}
			if (having != null)
				having.replaceExprs(hx, v);
			if (having == null || having.evaluate(pos))
				out(pos);
		}
	}

	/** The row positions grouped row r holds (0: none). */
	int[] positions(int r) throws SQLException {
		int[] pos = newPos();
		for (int i = own; r > 0 && i < pos.length; i++)
			pos[i] = ((Integer) ((Column) grouped.getColList().elementAt(i - own + 1)).getValue(r)).intValue();
		return pos;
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
		GrowArray g = t.underlyingRows;
		if (g != null) {
			int x = g.values[i];
			g.values[i] = g.values[j];
			g.values[j] = x;
		}
	}

	/** A column of t for the values of e. */
	static void column(Table t, String name, expression e) throws SQLException {
		Column c = e.column(), n = makeColumn(t, name, c != null ? c.getType() : e.kind == 1 ? 3 : e.precision,
			c instanceof StringColumn ? ((StringColumn) c).maxLength : 255);
		if (e.precision == 6)
			((CurrencyColumn) n).decimals = ((CurrencyColumn) e.cur()).decimals;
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
			throw Column.sneakyThrow(e);
		}
		tokens.push(st);
	}

	/** A column_def (the current node) made on t, with its options. */
	Column columnDef(Table t) throws SQLException {
		tokens.skip(1);
		String name = string("colName"), word = string("typeName").toUpperCase();
		int type = 0;
		for (int j = 0; j < TypeInfo.NAMES.length; j++)
			if (TypeInfo.NAMES[j].equals(word))
				type = TypeInfo.CODES[j];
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
		Vector names, cols = t.getColList();
		if (tokens.accept("column_list")) {
			tokens.push("column_list");
			tokens.skip(1);
			names = names();
		}
		else {
			names = new Vector();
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
			Object v = e.valueFor(null, c.getType());
			if (v != null)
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
		t.noAutoInc = true;	// a rolled back delete gets its old auto-increment value
		try {
			Vector row = new Vector(t.getColCount());
			for (int i = 0; i < rows.count; i++) {
				int r = rows.values[i];
				if (!update) {
					t.deleteRow(r, transaction);
					continue;
				}
				t.getRow(r, row);
				row.setElementAt(Table.NOT_DELETED, 0);
				int[] pos = {r};
				for (int j = 0; j < cols.size(); j++) {
					int c = ((Integer) cols.elementAt(j)).intValue();
					row.setElementAt(((expression) exprs.elementAt(j)).valueFor(pos, ((Column) t.getColList().elementAt(c)).getType()), c);
				}
				t.updateRow(r, row, transaction);
			}
		}
		finally {
			t.noAutoInc = noAutoInc;
		}
		updateCount = rows.count;
		tokens.push(st);
	}

	/** CREATE [UNIQUE] INDEX: the index builds its entries, joins the table and the catalog. */
	void createIndex() throws SQLException {
		tokens.skip(1);
		Table t = findTable(string("tableName"));
		t.lock(transaction);
		new indexTable(t, names(), string("indexName"), tokens.accept("UNIQUE"), transaction);
	}

	/** The names of the colName nodes within the depth. */
	Vector names() {
		Vector names = new Vector(), list = tokens.getList("colName");
		for (int i = 0; i < list.size(); i++)
			names.addElement(((matchedTokens.Node) list.elementAt(i)).value);
		return names;
	}

	/** DROP INDEX: the index leaves its table and the catalog. */
	void dropIndex() throws SQLException {
		tokens.skip(1);
		String name = string("indexName");
		Table t = findTable(name);
		if (!(t instanceof indexTable))
			throw new SQLException("Not an index: " + name);
		((indexTable) t).base.lock(transaction);
		drop(t);
	}

	/** ALTER TABLE ADD (dropLastColumn rebuilds the table as a new object) or DROP (removeColumn). */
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
			c.drop();	// a blob column's file goes with it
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
			throw Column.sneakyThrow(e);
		}
		t.dropLastColumn();
		t = findTable(t.tableName);
		t.lock(transaction);   // so commit saves its counts
		for (int i = 0; i < t.indexes.size(); i++)
			((indexTable) t.indexes.elementAt(i)).base = t;
	}
}
