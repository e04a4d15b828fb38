package db;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import db.matchedTokens.Node;

/**
 * The shared SQL parser: turns statement text into a matchedTokens tree. Nodes are (name, value?,
 * children); keywords and operators are leaves named as written in upper case (!= gives <>); names
 * keep their text. The root is the statement node. Shapes, ? optional:
 * select_statement: SELECT DISTINCT? select_list from_clause where_clause? group_clause?
 *   having_clause? order_clause?
 * select_list: select_item...; select_item: star (value: qualifier, or none for *) | expr alias?
 * from_clause: FROM (table_ref | join_spec)...; table_ref: tableName alias?
 * join_spec: join; join: join_item INNER|LEFT|RIGHT|FULL|OUTER|NATURAL... JOIN join_item2
 *   (ON search_condition | USING colName... | nothing after NATURAL); join_item(2): tableName
 *   (value: alias or name) table_ref; a chained join's join_item holds the join_spec before it.
 * where_clause: WHERE search_condition; having_clause: HAVING search_condition
 * group_clause: GROUP BY expr...; order_clause: ORDER BY order_item...;
 *   order_item: orderName (value: name, t.name or position, as text) ASC|DESC?
 * search_condition: search_item search_item2?; search_item2: AND|OR search_condition;
 *   search_item: NOT? (test | search_condition); an AND chain inside OR is wrapped in a
 *   search_item holding a search_condition. Tests as Search reads them:
 *   comparison_test: expr op (expr2: expr | select_statement); between_test: expr NOT? BETWEEN
 *   expr2 AND expr3; like_test: expr NOT? LIKE IGNORE? value escape? (values: text);
 *   null_test: expr IS NOT? NULL; set_test: expr NOT? IN (value | select_statement), value's
 *   value a Vector of value nodes (value: literal text); exist_test: EXISTS select_statement.
 * expr: one of column (value as written: name or q.name), string (value: text), number (value:
 *   text, a leading - folded in), param (value: Integer, 1-based), NULL, NOW, function (value
 *   COUNT|SUM|AVG|MIN|MAX) with star or expr, neg with expr, binary with expr (+|-|*|/) expr;
 *   parentheses leave no node.
 * insert_statement: INSERT INTO tableName column_list? VALUES value_list;
 *   column_list: colName...; value_list: expr...
 * update_statement: UPDATE tableName SET assignment... where_clause?; assignment: colName expr
 * delete_statement: DELETE FROM tableName where_clause?
 * create_table_statement: CREATE TABLE tableName column_def...
 *   column_def: colName typeName (value: type word, upper case) length? (value: Integer) and
 *   options: PRIMARY_KEY, UNIQUE, NOT_NULL, AUTO_INCREMENT, default (value: literal text; none
 *   for DEFAULT NULL), cache_type (value CACHE_ROWS|CACHE_PERCENT) cache_amount (value: Integer)
 * drop_table_statement: DROP TABLE tableName; drop_index_statement: DROP INDEX indexName
 * create_index_statement: CREATE UNIQUE? INDEX indexName ON tableName colName...
 * alter_table_statement: ALTER TABLE tableName (ADD column_def | DROP colName)
 * commit_statement: COMMIT; rollback_statement: ROLLBACK; shutdown_statement: SHUTDOWN
 * Words given to addIgnoredKeyword are dropped wherever they appear. strictLiterals refuses
 * double-quoted strings and numbers with trailing letters (10L; otherwise the letters are dropped).
 */
class sqltoken {
	Database database;
	Hashtable reserved, ignored = new Hashtable();
	// state of one parse (parse works on a fresh instance): tokens, their kind (w word, n number,
	// s string, o operator, $ end) and position, the current and farthest failed token, parameters
	String sql;
	String[] text;
	char[] kind;
	int[] at;
	int p, far, params;

	sqltoken(Database db) {
		database = db;
	}

	/** Words that cannot be names, so a name after a table or select item is an alias. */
	void init() {
		reserved = new Hashtable();
		StringTokenizer st = new StringTokenizer("SELECT DISTINCT FROM WHERE GROUP BY HAVING ORDER AND OR"
				+ " NOT BETWEEN LIKE IS NULL IN EXISTS JOIN INNER LEFT RIGHT FULL OUTER NATURAL ON USING AS SET VALUES");
		while (st.hasMoreTokens())
			reserved.put(st.nextToken(), "");
	}

	void addIgnoredKeyword(String word) {
		ignored.put(word.trim().toUpperCase(), "");
	}

	/** Parses sql with the literal rules (strictLiterals) of db. */
	matchedTokens parse(String sql, Database db) throws SQLException {
		sqltoken s = new sqltoken(db);
		s.reserved = reserved;
		s.ignored = ignored;
		s.lex(sql);
		Node n = s.statement();
		s.eat(";");
		if (s.kind[s.p] != '$')
			throw s.err();
		matchedTokens m = new matchedTokens(n, s.params);
		m.database = db;
		return m;
	}

	void lex(String s) throws SQLException {
		int n = s.length(), i = 0, k = 0;
		sql = s;
		text = new String[n + 1];
		kind = new char[n + 1];
		at = new int[n + 1];
		boolean strict = database.strictLiterals;
		for (;; k++) {
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			int st = i;
			char c = i < n ? s.charAt(i) : 0, q = 'o';
			String t;
			if (i >= n) {
				t = "";
				q = '$';
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				while (i < n && word(s.charAt(i)))
					i++;
				t = s.substring(st, i);
				q = 'w';
				if (ignored.containsKey(t.toUpperCase())) {
					k--;
					continue;
				}
			} else if (digit(s, i) || c == '.' && digit(s, i + 1)) {
				while (digit(s, i) || i < n && s.charAt(i) == '.')
					i++;
				if (i < n && (s.charAt(i) | 32) == 'e' && (digit(s, i + 1) || i + 2 < n && "+-".indexOf(s.charAt(i + 1)) >= 0 && digit(s, i + 2)))
					for (i += 2; digit(s, i); i++);
				t = s.substring(st, i);
				q = 'n';
				if (i < n && word(s.charAt(i)) && strict)
					throw err(st, s.substring(st, i + 1));
				while (i < n && word(s.charAt(i)))
					i++;
			} else if (c == '\'' || c == '"' && !strict) {
				StringBuffer b = new StringBuffer();
				for (i++;; i++) {
					if (i >= n)
						throw err(st, s.substring(st));
					if (s.charAt(i) == c && (++i >= n || s.charAt(i) != c))
						break;
					b.append(s.charAt(i));
				}
				t = b.toString();
				q = 's';
			} else {
				String two = s.substring(i, Math.min(n, i + 2));
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!="))
					i += 2;
				else if ("=<>+-*/(),.?;".indexOf(c) >= 0)
					i++;
				else
					throw err(st, String.valueOf(c));
				t = s.substring(st, i).replace("!=", "<>");
			}
			text[k] = t;
			kind[k] = q;
			at[k] = st;
			if (q == '$')
				return;
		}
	}

	static boolean word(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	static boolean digit(String s, int i) {
		return i < s.length() && Character.isDigit(s.charAt(i));
	}

	static SQLException err(int pos, String near) {
		return new SQLException("Syntax error at position " + (pos + 1) + (near == null ? " at the end" : " near '" + near + "'"));
	}

	/** Error at the current token, or at the farthest one an abandoned try reached. */
	SQLException err() {
		far = Math.max(far, p);
		return err(at[far], kind[far] == '$' ? null : sql.substring(at[far], at[far + 1]).trim());
	}

	// ---- token helpers

	boolean is(int k, String w) {
		k += p;
		return k < kind.length && text[k] != null && kind[k] != 's' && kind[k] != '$' && text[k].equalsIgnoreCase(w);
	}

	boolean is(String w) {
		return is(0, w);
	}

	boolean eat(String w) {
		if (!is(w))
			return false;
		p++;
		return true;
	}

	void need(String w) throws SQLException {
		if (!eat(w))
			throw err();
	}

	/** Leaf of the current token, which is one of words, or null. */
	Node opt(String... words) {
		for (int i = 0; i < words.length; i++)
			if (is(words[i]))
				return nd(text[p++].toUpperCase(), null);
		return null;
	}

	/** The given words in turn, as leaves of a new node. */
	Node st(String name, String... words) throws SQLException {
		Node n = nd(name, null);
		for (int i = 0; i < words.length; i++) {
			need(words[i]);
			n.add(nd(words[i], null));
		}
		return n;
	}

	static Node nd(String name, Object value) {
		return new Node(name, value);
	}

	boolean isName() {
		return kind[p] == 'w' && !reserved.containsKey(text[p].toUpperCase());
	}

	String ident() throws SQLException {
		if (!isName())
			throw err();
		return text[p++];
	}

	Node named(String name) throws SQLException {
		return nd(name, ident());
	}

	Integer integer() throws SQLException {
		if (kind[p] != 'n' || !text[p].matches("\\d+"))
			throw err();
		return Integer.valueOf(text[p++]);
	}

	String string() throws SQLException {
		if (kind[p] != 's')
			throw err();
		return text[p++];
	}

	/** A string, or a number with an optional minus sign, as text. */
	String literal() throws SQLException {
		if (kind[p] == 's')
			return text[p++];
		String m = eat("-") ? "-" : "";
		if (kind[p] != 'n')
			throw err();
		return m + text[p++];
	}

	/** Leaf of the word, which must come next. */
	Node kw(String w) throws SQLException {
		need(w);
		return nd(w, null);
	}

	/** colName nodes added to n up to the closing parenthesis. */
	Node names(Node n) throws SQLException {
		do
			n.add(named("colName"));
		while (eat(","));
		need(")");
		return n;
	}

	// ---- statements

	Node statement() throws SQLException {
		Node s;
		if (is("SELECT"))
			return select();
		if (is("INSERT")) {
			s = st("insert_statement", "INSERT", "INTO").add(named("tableName"));
			if (eat("("))
				s.add(names(nd("column_list", null)));
			s.add(kw("VALUES"));
			need("(");
			Node v = nd("value_list", null);
			do
				v.add(expr());
			while (eat(","));
			need(")");
			return s.add(v);
		}
		if (is("UPDATE")) {
			s = st("update_statement", "UPDATE").add(named("tableName")).add(kw("SET"));
			do {
				Node a = nd("assignment", null).add(named("colName"));
				need("=");
				s.add(a.add(expr()));
			} while (eat(","));
			return s.add(where());
		}
		if (is("DELETE"))
			return st("delete_statement", "DELETE", "FROM").add(named("tableName")).add(where());
		if (is(1, "TABLE") && (is("CREATE") || is("DROP") || is("ALTER"))) {
			String w = text[p].toUpperCase();
			s = st(w.toLowerCase() + "_table_statement", w, "TABLE").add(named("tableName"));
			if (w.equals("CREATE")) {
				need("(");
				do
					s.add(column());
				while (eat(","));
				need(")");
			} else if (w.equals("ALTER")) {
				Node a = opt("ADD", "DROP");
				if (a == null)
					throw err();
				eat("COLUMN");
				s.add(a).add(a.name.equals("ADD") ? column() : named("colName"));
			}
			return s;
		}
		if (is("DROP"))
			return st("drop_index_statement", "DROP", "INDEX").add(named("indexName"));
		if (is("CREATE")) {
			s = st("create_index_statement", "CREATE").add(opt("UNIQUE")).add(kw("INDEX")).add(named("indexName"));
			s.add(kw("ON")).add(named("tableName"));
			need("(");
			return names(s);
		}
		Node c = opt("COMMIT", "ROLLBACK", "SHUTDOWN");
		if (c == null)
			throw err();
		return nd(c.name.toLowerCase() + "_statement", null).add(c);
	}

	Node column() throws SQLException {
		Node d = nd("column_def", null).add(named("colName"));
		if (kind[p] != 'w')
			throw err();
		d.add(nd("typeName", text[p++].toUpperCase()));
		if (eat("(")) {
			d.add(nd("length", integer()));
			need(")");
		}
		for (;;) {
			if (eat("PRIMARY")) {
				need("KEY");
				d.add(nd("PRIMARY_KEY", null));
			} else if (eat("NOT")) {
				need("NULL");
				d.add(nd("NOT_NULL", null));
			}
			else if (eat("DEFAULT")) {
				if (!eat("NULL"))
					d.add(nd("default", literal()));
			} else if (is("CACHE_ROWS") || is("CACHE_PERCENT")) {
				d.add(nd("cache_type", text[p++].toUpperCase())).add(nd("cache_amount", integer()));
			} else if (!eat("NULL")) {
				Node o = opt("UNIQUE", "AUTO_INCREMENT");
				if (o == null)
					return d;
				d.add(o);
			}
		}
	}

	Node select() throws SQLException {
		Node s = st("select_statement", "SELECT").add(opt("DISTINCT")), l = nd("select_list", null);
		s.add(l);
		do {
			Node i = nd("select_item", null);
			if (eat("*"))
				i.add(nd("star", null));
			else if (kind[p] == 'w' && is(1, ".") && is(2, "*")) {
				i.add(nd("star", text[p]));
				p += 3;
			} else
				i.add(expr()).add(alias());
			l.add(i);
		} while (eat(","));
		Node f = st("from_clause", "FROM");
		s.add(f);
		do
			f.add(from());
		while (eat(","));
		s.add(where());
		if (is("GROUP")) {
			Node g = st("group_clause", "GROUP", "BY");
			do
				g.add(expr());
			while (eat(","));
			s.add(g);
		}
		if (is("HAVING"))
			s.add(st("having_clause", "HAVING").add(condition()));
		if (is("ORDER")) {
			Node o = st("order_clause", "ORDER", "BY");
			do {
				String n = kind[p] == 'n' ? text[p++] : qualified();
				o.add(nd("order_item", null).add(nd("orderName", n)).add(opt("ASC", "DESC")));
			} while (eat(","));
			s.add(o);
		}
		return s;
	}

	String qualified() throws SQLException {
		String n = ident();
		return eat(".") ? n + "." + ident() : n;
	}

	Node alias() throws SQLException {
		return eat("AS") || isName() ? named("alias") : null;
	}

	Node where() throws SQLException {
		return is("WHERE") ? st("where_clause", "WHERE").add(condition()) : null;
	}

	/** A table_ref, or the join_spec of joins starting with one. */
	Node from() throws SQLException {
		Node left = nd("table_ref", null).add(named("tableName")).add(alias());
		for (;;) {
			Node j = nd("join", null).add(joinItem("join_item", left)), m;
			boolean natural = false;
			while ((m = opt("INNER", "LEFT", "RIGHT", "FULL", "OUTER", "NATURAL")) != null) {
				natural |= m.name.equals("NATURAL");
				j.add(m);
			}
			if (j.kids.size() == 1 && !is("JOIN"))
				return left;
			j.add(kw("JOIN")).add(joinItem("join_item2", nd("table_ref", null).add(named("tableName")).add(alias())));
			if (!natural && eat("ON"))
				j.add(nd("ON", null)).add(condition());
			else if (!natural) {
				j.add(kw("USING"));
				need("(");
				names(j);
			}
			left = nd("join_spec", null).add(j);
		}
	}

	Node joinItem(String name, Node ref) {
		Node i = nd(name, null);
		if (ref.name.equals("table_ref")) {
			Node last = (Node) ref.kids.lastElement();
			i.add(nd("tableName", last.value));
		}
		return i.add(ref);
	}

	// ---- search conditions

	/** OR binds loosest: an AND chain before OR is wrapped in a search_item. */
	Node condition() throws SQLException {
		Node a = and();
		if (!is("OR"))
			return a;
		Node first = a.kids.size() > 1 ? nd("search_item", null).add(a) : (Node) a.kids.elementAt(0);
		return nd("search_condition", null).add(first).add(nd("search_item2", null).add(opt("OR")).add(condition()));
	}

	Node and() throws SQLException {
		Node c = nd("search_condition", null).add(item());
		return is("AND") ? c.add(nd("search_item2", null).add(opt("AND")).add(and())) : c;
	}

	Node item() throws SQLException {
		Node i = nd("search_item", null).add(opt("NOT"));
		if (is("NOT"))
			return i.add(nd("search_condition", null).add(item()));
		if (is("(")) {
			int save = p, n = params;
			try {
				p++;
				Node c = condition();
				need(")");
				if (opt("=", "<>", "<", ">", "<=", ">=", "+", "-", "*", "/", "IS", "NOT", "BETWEEN", "LIKE", "IN") == null)
					return c.kids.size() == 1 && i.kids.isEmpty() ? (Node) c.kids.elementAt(0) : i.add(c);
			} catch (SQLException e) {
			}
			p = save;
			params = n;
		}
		return i.add(test());
	}

	Node test() throws SQLException {
		if (is("EXISTS"))
			return st("exist_test", "EXISTS").add(sub());
		Node e = expr(), t, o = opt("=", "<>", "<", ">", "<=", ">=");
		if (o != null)
			return nd("comparison_test", null).add(e).add(o).add(isSub() ? sub() : nd("expr2", null).add(expr()));
		if (is("IS"))
			return nd("null_test", null).add(e).add(kw("IS")).add(opt("NOT")).add(kw("NULL"));
		t = nd("", null).add(e).add(opt("NOT"));
		if (is("BETWEEN")) {
			t.name = "between_test";
			return t.add(kw("BETWEEN")).add(nd("expr2", null).add(expr())).add(kw("AND")).add(nd("expr3", null).add(expr()));
		}
		if (is("LIKE")) {
			t.name = "like_test";
			t.add(kw("LIKE"));
			boolean ig = ignoreCase();
			Node v = nd("value", string()), x = null;
			if (eat("ESCAPE")) {
				x = nd("escape", string());
				if (((String) x.value).length() != 1)
					throw err();
			}
			return t.add(ignoreCase() || ig ? nd("IGNORE", null) : null).add(v).add(x);
		}
		t.name = "set_test";
		t.add(kw("IN"));
		if (isSub())
			return t.add(sub());
		need("(");
		Vector v = new Vector();
		do
			v.addElement(nd("value", literal()));
		while (eat(","));
		need(")");
		return t.add(nd("value", v));
	}

	boolean ignoreCase() throws SQLException {
		if (!eat("IGNORE"))
			return false;
		need("CASE");
		return true;
	}

	boolean isSub() {
		return is("(") && is(1, "SELECT");
	}

	Node sub() throws SQLException {
		need("(");
		Node s = select();
		need(")");
		return s;
	}

	// ---- expressions

	Node expr() throws SQLException {
		Node e = term(), o;
		while ((o = opt("+", "-")) != null)
			e = nd("expr", null).add(nd("binary", null).add(e).add(o).add(term()));
		return e;
	}

	Node term() throws SQLException {
		Node e = factor(), o;
		while ((o = opt("*", "/")) != null)
			e = nd("expr", null).add(nd("binary", null).add(e).add(o).add(factor()));
		return e;
	}

	Node factor() throws SQLException {
		Node e = nd("expr", null);
		String t = text[p], u = t.toUpperCase();
		char k = kind[p];
		if (eat("-"))
			return e.add(kind[p] == 'n' ? nd("number", "-" + text[p++]) : nd("neg", null).add(factor()));
		if (k == 'n' || k == 's') {
			p++;
			return e.add(nd(k == 'n' ? "number" : "string", t));
		}
		if (eat("?"))
			return e.add(nd("param", ++params));
		if (eat("(")) {
			e = expr();
			need(")");
			return e;
		}
		if (eat("NULL"))
			return e.add(nd("NULL", null));
		if (k == 'w' && is(1, "(") && " COUNT SUM AVG MIN MAX ".indexOf(" " + u + " ") >= 0) {
			p += 2;
			Node f = nd("function", u).add(eat("*") ? nd("star", null) : expr());
			need(")");
			return e.add(f);
		}
		if (eat("NOW")) {
			if (eat("("))
				need(")");
			return e.add(nd("NOW", null));
		}
		return e.add(nd("column", qualified()));
	}
}
