package db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;

/** An expression of a query: a column, a constant or parameter, or a computation. */
class expression {
	int kind;        // 1 string
	int precision;   // type code: 2 int, 7 float, 8 double, 10 blob, else long
	int category;    // 1 column, 2 constant or parameter, 3+ computed (4 an aggregate function)
	boolean isNull;
	int tableIndex;

	Column col;          // category 1
	String alias;        // its table's alias or name
	Object value;        // constant, or the value a group step put in
	int param;           // 1-based ? parameter, 0 for none
	matchedTokens tokens;
	Column target;       // a parameter's value is converted to this column's type; computed currency: its column
	int targetType;
	char op;             // + - * / and n (negate)
	String function;     // COUNT, SUM, AVG, MIN, MAX
	expression left, right;
	String name;         // the result column name

	expression(matchedTokens tokens, Vector tables, Vector aliases) throws SQLException {
		this(tokens, tables, aliases, null);
	}

	/** Literals and parameters take the type of other when it is given. */
	expression(matchedTokens t, Vector tables, Vector aliases, expression other) throws SQLException {
		Object mark = t.mark();
		if (!"expr".equals(t.name()))
			t.push("expr");
		t.skip(1);
		if (t.accept("column")) {
			String n = (String) t.get("column");
			int dot = n.lastIndexOf('.');
			String q = dot < 0 ? null : n.substring(0, dot);
			n = n.substring(dot + 1);
			for (int i = tables.size() - 1; i >= 0 && col == null; i--) {
				Table tb = (Table) tables.elementAt(i);
				String a = (String) aliases.elementAt(i);
				if (q == null || q.equalsIgnoreCase(a) || q.equalsIgnoreCase(tb.getTableName())) {
					col = tb.getColByName(n);
					tableIndex = i;
					alias = a;
				}
			}
			if (col == null)
				throw new SQLException("Column not found: " + (q == null ? n : q + "." + n));
			setColumn(col);
		}
		else if (t.accept("string")) {
			Object v = t.get("string");
			constant(v instanceof String ? v : "", other);
		}
		else if (t.accept("number")) {
			String s = t.get("number").toString();
			Object v;
			try {
				v = s.indexOf('.') < 0 && s.toUpperCase().indexOf('E') < 0
					? (Object) Long.valueOf(s) : (Object) Double.valueOf(s);
				if (v instanceof Long && ((Long) v).intValue() == ((Long) v).longValue())
					v = Integer.valueOf(((Long) v).intValue());
			}
			catch (NumberFormatException e) {
				throw new SQLException("Bad number: " + s);
			}
			constant(v, other);
		}
		else if (t.accept("param")) {
			category = 2;
			tokens = t;
			param = ((Number) t.get("param")).intValue();
			name = "?";
			precision = 4;
			if (other != null)
				takeType(other);
		}
		else if (t.accept("NULL")) {
			category = 2;
			isNull = true;
			name = "NULL";
			if (other != null)
				takeType(other);
		}
		else if (t.accept("NOW")) {
			constant(Long.valueOf(DateColumn.now(t.database)), other);
			name = "NOW";
		}
		else if (t.accept("function")) {
			category = 4;
			function = name = ((String) t.get("function")).toUpperCase();
			t.push("function");
			t.skip(1);
			if (t.accept("expr")) {
				t.push("expr");
				left = new expression(t, tables, aliases);
			}
			if (left == null && !function.equals("COUNT"))
				throw new SQLException(function + "(*) is not allowed");
			precision = function.equals("COUNT") ? 2 : left.precision == 6 || function.startsWith("M") ? left.precision
				: function.equals("AVG") || left.precision == 7 || left.precision == 8 ? 8 : 4;
			kind = left == null || function.equals("COUNT") ? 0 : left.kind;
			target = precision == 6 ? left.cur() : null;
		}
		else if (t.accept("expr")) {   // parentheses
			t.push("expr");
			expression e = new expression(t, tables, aliases, other);
			replaceWith(e);
			name = e.name;
		}
		else {
			category = 3;
			name = "EXPR";
			String node = t.accept("neg") ? "neg" : "binary";
			t.push(node);
			t.skip(1);
			Vector v = t.getList("expr");
			op = node.equals("neg") ? 'n' : t.accept("+") ? '+' : t.accept("-") ? '-'
				: t.accept("*") ? '*' : '/';
			t.push(v.elementAt(0));
			left = new expression(t, tables, aliases, other);
			kind = left.kind;
			precision = left.precision;
			if (op != 'n') {
				t.push(v.elementAt(1));
				right = new expression(t, tables, aliases, other);
				if (right.kind == 1 || kind == 1) {
					if (op != '+')
						throw new SQLException("Illegal mixture of string/numeric.");
					kind = 1;
					precision = 3;
				}
				else {
					int p = Math.max(precision, right.precision);
					precision = precision == 6 || right.precision == 6 ? 6 : precision == 7 || precision == 8
						|| right.precision == 7 || right.precision == 8 ? 8 : p <= 2 ? 2 : 4;
				}
			}
			target = precision != 6 ? null : left.precision == 6 ? left.cur() : right.cur();
		}
		t.push(mark);
	}

	/** A column of the table with this alias (USING and NATURAL joins, SELECT *). */
	expression(Column column, String alias) {
		setColumn(column);
		this.alias = alias == null ? column.table.getTableName() : alias;
	}

	expression(Database database, Object value) {
		setConstant(value);
	}

	void setColumn(Column c) {
		col = c;
		category = 1;
		name = c.getName();
		precision = c.getType();
		kind = precision == 3 || precision == 10 || precision == 11 ? 1 : 0;
	}

	void constant(Object v, expression other) throws SQLException {
		setConstant(v);
		if (other != null) {
			takeType(other);
			value = cast(v, targetType, target);
		}
	}

	void setConstant(Object v) {
		category = 2;
		value = v;
		name = String.valueOf(v);
		kind = v instanceof String || v instanceof byte[] ? 1 : 0;
		precision = v instanceof Integer ? 2 : v instanceof Float ? 7 : v instanceof Double ? 8
			: v instanceof byte[] ? 10 : kind == 1 ? 3 : 4;
	}

	void takeType(expression other) {
		kind = other.kind;
		precision = other.precision;
		target = other.cur();
		targetType = target == null ? (kind == 1 ? 3 : precision) : target.getType();
	}

	/** v in type: numbers and text here (convert draws auto-increment numbers), the rest by c. */
	static Object cast(Object v, int type, Column c) throws SQLException {
		if (v == null)
			return null;
		try {
			Number n = v instanceof Number ? (Number) v : null;
			if (type < 9 && type != 3 && type != 5 && type != 6 && n == null)
				n = new BigDecimal(v.toString().trim());
			switch (type) {
			case 1:
			case 2:
				return Integer.valueOf(n.intValue());
			case 4:
				return Long.valueOf(n.longValue());
			case 7:
				return Float.valueOf(n.floatValue());
			case 8:
				return Double.valueOf(n.doubleValue());
			case 3:
			case 11:
				return v.toString();
			}
			if (c == null)
				return v;
			Object r = c.convert(type == 6 && v instanceof Long ? new BigDecimal(v.toString()) : v);   // a Long is no units
			if (r == null)
				throw new NumberFormatException();
			return r;
		}
		catch (RuntimeException e) {
			throw new SQLException("Cannot convert " + v + " to the type of "
				+ (c == null ? "the other value" : "column " + c.getName()));
		}
	}

	/** Its value as a column of this type takes it: NULL as null, a currency as its amount, a Long not as units. */
	Object valueFor(int[] rowPos, int type) throws SQLException {
		Object v = evaluate(rowPos);
		return isNull ? null : precision == 6 ? cur().amount(v) : type == 6 && v instanceof Long ? new BigDecimal(v.toString()) : v;
	}

	Column column() {
		return col;
	}

	/** The currency column whose units a value of precision 6 is in. */
	Column cur() {
		return col != null ? col : target;
	}

	/** The null of its type. */
	Object nullValue() {
		return kind == 1 ? Database.nullString : precision == 8 ? Double.valueOf(Double.NaN) : precision == 7
			? (Object) Float.valueOf(Float.NaN) : precision <= 2 ? (Object) Integer.valueOf(Integer.MIN_VALUE) : Long.valueOf(Long.MIN_VALUE);
	}

	/** A number operand; a currency one as its amount. */
	static double amount(expression e, Number n) {
		return e.precision == 6 ? ((BigDecimal) e.cur().amount(n)).doubleValue() : n.doubleValue();
	}

	String getTableName() {
		return col == null ? null : alias;
	}

	/** The value at these row positions; null rowPos: constants only. */
	Object evaluate(int[] rowPos) throws SQLException {
		switch (category) {
		case 1:
			int r = rowPos[tableIndex];   // 0: the missing side of an outer join
			Object v = r == 0 ? col.nullValue() : col.getValue(r);
			isNull = col.isNull(v);
			return v;
		case 2:
			if (param > 0) {
				Object[] p = tokens.params;
				if (p == null || param >= p.length || p[param] == null)
					throw new SQLException("Parameter " + param + " not set");
				return target == null && targetType == 0 ? p[param] : cast(p[param], targetType, target);
			}
			return value;
		case 4:   // the group step sets value and isNull
			if (value == null)
				throw new SQLException(function + " is not allowed here");
			return value;
		}
		Object a = left.evaluate(rowPos);
		isNull = left.isNull;
		if (op == 'n') {
			if (isNull)
				return nullValue();
			Number n = (Number) a;
			return precision == 2 ? (Object) Integer.valueOf(-n.intValue())
				: precision == 8 ? (Object) Double.valueOf(-n.doubleValue())
				: precision == 7 ? (Object) Float.valueOf(-n.floatValue()) : (Object) Long.valueOf(-n.longValue());
		}
		Object b = right.evaluate(rowPos);
		isNull |= right.isNull;
		if (isNull)
			return nullValue();
		if (kind == 1)
			return String.valueOf(a) + b;
		Number x = (Number) a, y = (Number) b;
		if (op == '/' && y.doubleValue() == 0 && precision != 8)
			throw new SQLException("Division by zero");
		if (precision >= 6) {   // currency on amounts, back to its units
			double p = amount(left, x), q = amount(right, y);
			Double d = Double.valueOf(op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q);
			return precision == 8 ? d : target.convert(d);
		}
		long p = x.longValue(), q = y.longValue();
		long r = op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q;
		return precision == 2 ? (Object) Integer.valueOf((int) r) : (Object) Long.valueOf(r);
	}

	/**
	 * The lowest slot of the tables it reads in the FROM chain, outer queries' tables first (so
	 * below a sub-query's outer row count it reads the outer row); MAX_VALUE for none.
	 */
	int level() {
		int m = category == 1 ? tableIndex : Integer.MAX_VALUE;
		if (left != null)
			m = Math.min(m, left.level());
		return right == null ? m : Math.min(m, right.level());
	}

	/** Takes over e's meaning in place, so every holder of this expression sees e. */
	void replaceWith(expression e) {
		kind = e.kind;
		precision = e.precision;
		category = e.category;
		isNull = e.isNull;
		tableIndex = e.tableIndex;
		col = e.col;
		alias = e.alias;
		value = e.value;
		param = e.param;
		tokens = e.tokens;
		target = e.target;
		targetType = e.targetType;
		op = e.op;
		function = e.function;
		left = e.left;
		right = e.right;
	}
}
