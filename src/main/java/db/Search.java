/*
 * Evaluates a SQL search condition, held as a tree of Search nodes, against row combinations of a
 * query's tables, and steps through the combinations that satisfy it. The top-level constructor
 * creates one Cursor per table, all writing into one shared rowPos array. It parses the WHERE or
 * HAVING tree into left and any join specification into right, then primes the cursors. Nested
 * nodes are built recursively from the same token stream and cursors, and become AND/OR pairs,
 * comparison, BETWEEN, LIKE, NULL, IN, EXISTS or JOIN tests; checkTypes and the NULL test also
 * hand conditions to cursors through addCondition. nextRow alternates advance, which steps the
 * cursors in cursorOrder like an odometer, with evaluate, which walks the tree for the current
 * rowPos.
 */
package db;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Basic search tests are
 * expr expr2
 * expr BETWEEN expr2 AND expr3
 * expr LIKE pattern
 * expr IS NULL
 * expr IN (v1,v2,v3)
 * expr1 OP (select e2 from B)
 * EXISTS (select * from B where...)
 *
 * op reverse negate
 * = = <>
 * <> <> =
 * >  < <=
 * >= <= <
 * <  > >=
 * <= >= >
 */
class Search {

    // for evaluate
    // (applies to (left op right) or complex condition)
    //
    int op;
    /**
     * Sub-conditions: with both set, op (op_and or op_or) joins them; with only left set, the node
     * defers to left. At top level left holds the WHERE/HAVING tree and right the join
     * specification.
     */
    Search left, right;
    /**
     * expr1 is the tested value, expr2 the compared value or the lower BETWEEN bound, and expr3
     * the upper BETWEEN bound; checkTypes may swap expr1 and expr2 so that the table column sits
     * in expr1.
     */
    expression expr1, expr2, expr3;
    Transaction transaction;
    /**
     * One Cursor per entry of tables, in the same order; created once at top level and shared by
     * every node of the tree, so findCursor turns a name into an index into it.
     */
    Cursor[] cursors;
    /**
     * One equality test per USING or NATURAL column; for NATURAL the array is sized to the smaller
     * column list, and unused trailing slots stay null, which evaluate reads as the end of the
     * list.
     */
    Search[] usingTests;
    /**
     * Set by setGroup; while non-null, evaluate only checks that each of these expressions equals
     * the matching entry of groupValues.
     */
    Vector groupExprs;
    Object[] groupValues;

    /**
     * When set, evaluate returns true before any other check, including group values and
     * sub-queries.
     */
    boolean alwaysTrue;

    Vector tables;     // Vector<Table>
    Vector aliases;    // Vector<String>
    /**
     * Current row of each cursor, indexed like cursors; every Cursor receives this same array. A
     * slot of 0 means no row: priming advances until it is nonzero, nextRow skips it, and
     * setPositions ends the scan on it.
     */
    int[] rowPos;
    /**
     * Cursor indexes in advance order: cursorOrder[0] is stepped on every advance, each later
     * level only when the level before it reports state 0.
     */
    int[] cursorOrder;

    /**
     * Columns passed to a cursor's addCondition by checkTypes.
     */
    Column column1;
    Column column2;

    /**
     * done ends the scan; primed means rowPos already holds a candidate, so the next nextRow
     * evaluates before advancing; unbound makes evaluate return true whenever rowPos is non-null.
     */
    boolean done, primed, unbound;

    int kind;      // 1 for strings
    int numKind;   // 2 int, 7 float, 8 double, 10 blob
    /**
     * Set only by the NULL test; lets the comparators receive null operands instead of evaluate
     * failing the comparison when either side is NULL.
     */
    boolean nullTest;

    /**
     * IN list, converted once by addValue for a literal list, or rebuilt from a sub-query result
     * inside evaluate.
     */
    Vector inValues;
    String pattern;
    /**
     * Sub-query of a comparison, IN or EXISTS test; subqueryMark is the token position pushed back
     * before each run.
     */
    SQLProg subquery;
    Object subqueryMark;
    Database database;
    int testKind;  // 1 comparison, 2 between, 3 like, 4 null, 5 in, 6 exists
    /**
     * NOT has been applied: comparison, NULL, BETWEEN and search_item nodes fold it into their
     * operators while parsing, while LIKE, IN and EXISTS apply it in evaluate.
     */
    boolean negated;
    /**
     * Result of the last EXISTS sub-query run, negation already applied; returned as is once the
     * sub-query has been dropped.
     */
    boolean exists;
    /**
     * LIKE compares a lower-cased value with a lower-cased pattern; set by IGNORE or by
     * database.likeIgnoreCase.
     */
    boolean ignoreCase;

    /**
     * matchOp tries these from position 1, so the "null" entry is never accepted; AND and OR share
     * the code space with the comparison operators.
     */
    static String[] OP_NAMES = {
        "null", "=", "AND", "OR", "<>", ">", ">=", "<", "<=",
    };

    // operator codes are the positions in OP_NAMES
    static final int op_null = 0;
    static final int op_eq = 1;
    static final int op_and = 2;
    static final int op_or = 3;
    static final int op_neq = 4;
    static final int op_gt = 5;
    static final int op_geq = 6;
    static final int op_lt = 7;
    static final int op_leq = 8;

    /**
     * Operator to use when the operands trade places, e.g. 5 > t.x becomes t.x < 5: SWAP_OP[op_gt
     * = 5] is op_lt = 7; = and <> map to themselves, and AND, OR and null map to 0.
     */
    static final int[] SWAP_OP = {
        /* NULL */ 0,
        /* EQ */ op_eq,
        /* AND */ 0,
        /* OR */ 0,
        /* NEQ */ op_neq,
        /* GT */ op_lt,
        /* GEQ */ op_leq,
        /* LT */ op_gt,
        /* LEQ */ op_geq,
    };

    /**
     * Operator of the negated comparison, e.g. NOT (a > b) becomes a <= b: NEGATE_OP[op_gt = 5] is
     * op_leq = 8; AND and OR map to 0 because search_item nodes swap them themselves.
     */
    static final int[] NEGATE_OP = {
        /* NULL */ 0,
        /* EQ */ op_neq,
        /* AND */ 0,
        /* OR */ 0,
        /* NEQ */ op_eq,
        /* GT */ op_leq,
        /* GEQ */ op_lt,
        /* LT */ op_geq,
        /* LEQ */ op_gt,
    };


    /**
     * Special join constructor.
     */
    Search(Cursor left, Cursor right, String name) throws SQLException {
        // Builds an equality test between the same-named column of two joined tables, used for
        // USING and NATURAL; a column absent from either table raises SQLException.
        testKind = 1;
        op = op_eq;
        Table table = left.table;
        Column column = table.getColByName(name);
        if (column == null)
            throw new SQLException(
                "Table " + table.getTableName()
                + " has no column names " + name);
        expr1 = new expression(column, left.alias);
        table = right.table;
        column = table.getColByName(name);
        if (column == null)
            throw new SQLException(
                "Table " + table.getTableName()
                + " has no column names " + name);
        expr2 = new expression(column, right.alias);
        // The expressions read their cursors' slots; checkTypes finds the cursors by alias.
        expr1.tableIndex = left.slot;
        expr2.tableIndex = right.slot;
        // cursors and aliases hold only the two joined cursors, in this order, so findCursor
        // resolves left.alias to index 0 and right.alias to index 1.
        cursors = new Cursor[] {left, right};
        aliases = new Vector(2);
        aliases.addElement(left.alias);
        aliases.addElement(right.alias);
        // setTypes picks the comparison type; checkTypes then registers the equality on one or
        // both cursors, depending on which columns are indexed.
        setTypes();
        checkTypes();
    }

    /*
     * Builds the search tree for the query from the matched tokens.
     * At top level (no cursors given) the WHERE or HAVING condition
     * and any join spec are combined with AND.
     */
    @SuppressWarnings("unchecked") Search
    (SQLProg prog, Vector tables, Vector aliases,
             Cursor[] cursors, boolean negate) throws SQLException {

        // Parses one node from prog.tokens; at top level (cursors null) it also creates the
        // cursors and primes the scan, and each nested node recurses with the same cursors and the
        // negation state passed down.
        this.database = prog.database;
        this.tables = tables;
        this.aliases = aliases;
        this.transaction = prog.transaction;

        done = false;
        unbound = false;

        matchedTokens tokens = prog.tokens;
        // Each sub-parse moves the token pointer, so this mark is pushed back before reading the
        // next part and again at the end.
        Object mark = tokens.mark();

        // negate carries NOT from enclosing nodes; an extra NOT here flips it, so NOT NOT x is
        // built as x.
        negated = negate;
        tokens.skip(2);
        if (tokens.accept("NOT")) {
            negated = !negated;
        }

        this.cursors = cursors;
        if (cursors == null) {  // first call
            // rowPos is created only here, so nested nodes keep a null rowPos and the top node
            // drives nextRow.
            this.cursors = new Cursor[tables.size()];
            rowPos = new int[this.cursors.length];
            for (int i=0; i<this.cursors.length; i++) {
                Table table = (Table) tables.elementAt(i);
                this.cursors[i] = new Cursor(table, rowPos, i);
            }

            // construct a single search with WHERE AND HAVING clauses
            //
            tokens.skip(3);
            // WHERE is skipped when prog.noWhere is set; HAVING is read only when prog.alwaysTrue
            // is set, and either tree is stored in left.
            if (tokens.accept("WHERE") && !prog.noWhere) {
                tokens.push("search_condition");
                left = new Search(prog, tables, aliases, this.cursors, negated);
            }
            if (tokens.accept("HAVING") && prog.alwaysTrue) {
                tokens.push("search_condition");
                left = new Search(prog, tables, aliases, this.cursors, negated);
            }
            tokens.push(mark);

            // do join specs for tables
            //
            tokens.skip(3);
            // A join specification becomes right; with no WHERE/HAVING tree it moves to left, so a
            // single child sits in left.
            if (tokens.accept("join_spec") && !prog.noWhere) {
                tokens.push("join_spec");
                right =
                    new Search(prog, tables, aliases, this.cursors, negated);
                if (left == null) {
                    left = right;
                    right = null;
                }
            }

            // With both trees present the node is their AND; otherwise op stays op_null (0) and
            // evaluate defers to left.
            if (left != null && right != null) {
                op = op_and;
            }

            // Any outer-joined cursor sets done here, before the priming loop below runs.
            for (int i = 0; i < this.cursors.length; i++) {
                if (this.cursors[i].isOuter()) {
                    done = true;
                    break;
                }
            }

            // Cursor.assign fills cursorOrder, starting from the last index and counting down;
            // filling stops once assign returns 0.
            cursorOrder = new int[this.cursors.length];
            int n = (this.cursors.length - 1);
            for (int i = 0; i < this.cursors.length; i++) {
                n = this.cursors[i].assign(n, cursorOrder);
                if (n == 0) {
                    break;
                }
                n--;
            }

            //
            // initialize rowPos for cursors
            //
            for (int i = 0; i < this.cursors.length; i++) {
                // advance(0) steps the cursors until slot i holds a row, for each slot in turn,
                // unless done is set first.
                while (rowPos[i] == 0 && !done) {
                    advance(0);
                }
                if (done) {
                    break;
                }
            }
            // primed makes the first nextRow evaluate this combination before advancing.
            primed = true;
        }
        else {  // level > 0, get next element of tree
            // search_item: two conditions joined by AND or OR; under negation the operator is
            // swapped by De Morgan, e.g. NOT (a AND b) is built as NOT a OR NOT b, with negated
            // passed to both children.
            if (tokens.accept("search_item")) {
                negated = negate;
                tokens.skip(1);
                if (tokens.accept("NOT")) {
                    negated = !negated;
                }
                tokens.skip(2);
                tokens.push("search_item");
                left = new Search(prog, tables, aliases, this.cursors, negated);
                tokens.push(mark);
                if (tokens.accept("search_item2")) {
                    tokens.push("search_item2");
                    tokens.skip(1);
                    op = matchOp(OP_NAMES, tokens);
                    tokens.skip(2);
                    tokens.push("search_condition");
                    if (negated) {
                        op = (op == op_and) ? op_or : op_and;
                    }
                    right =
                        new Search(prog, tables, aliases,
                                   this.cursors, negated);
                    // For OR, clearMatch is called on every cursor referenced anywhere in this
                    // node's subtree.
                    if (op == op_or) {
                        Vector list = collectCursors();
                        for (int i=0; i<list.size(); i++) {
                            ((Cursor) list.elementAt(i)).clearMatch();
                        }
                    }
                }
            }
            else if (tokens.accept("comparison_test")) {
                // matchOp reads the operator and NEGATE_OP folds in NOT, so NOT a = b is built as
                // a <> b.
                testKind = 1;
                op = matchOp(OP_NAMES, tokens);
                if (negated) {
                    op = NEGATE_OP[op];
                }
                tokens.push("expr");
                expr1 = new expression(tokens, tables, aliases);
                tokens.push(mark);
                tokens.skip(2);
                // With a sub-query on the right, expr2 stays unset until evaluate runs the
                // sub-query and stores its single value.
                if (tokens.accept("select_statement")) {
                    //
                    // remember query for later execution!
                    //
                    subqueryMark = tokens.mark();
                    subquery = new SQLProg(database, tokens, transaction);
                }
                else {
                    tokens.push("expr2");
                    tokens.push("expr");
                    expr2 = new expression(tokens, tables, aliases, expr1);
                    setTypes();
                    // When prog.alwaysTrue is set, neither the string/numeric check nor the cursor
                    // conditions of checkTypes happen.
                    if (!prog.alwaysTrue) {
                        checkTypes();
                    }
                }
            }
            else if (tokens.accept("JOIN")) {
                // Finds the cursors of both join items; RIGHT or FULL marks the second outer, LEFT
                // or FULL the first.
                tokens.push("join");
                Cursor join1 = joinCursor("join_item", tokens);
                Cursor join2 = joinCursor("join_item2", tokens);
                if (tokens.accept("RIGHT")
                    || tokens.accept("FULL")) {
                    join2.markOuter();
                }
                if (tokens.accept("LEFT")
                    || tokens.accept("FULL")) {
                    join1.markOuter();
                }
                // USING builds one equality per listed column, NATURAL one per column name found
                // in both tables (case-insensitive, $$control excluded); otherwise the join's
                // search condition becomes left.
                if (tokens.accept("USING")) {
                    Vector colList = tokens.getList("colName");
                    usingTests = new Search[colList.size()];
                    for (int i=0; i<colList.size(); i++) {
                        tokens.push(colList.elementAt(i));
                        String name = (String) tokens.get("colName");
                        usingTests[i] = new Search(join1, join2, name);
                    }
                }
                else if (tokens.accept("NATURAL")) {
                    Vector list1 = join1.table.getColList();
                    Vector list2 = join2.table.getColList();
                    usingTests = new Search[Math.min(list1.size(),
                                                     list2.size())];
                    // k counts the filled tests; slots from k on stay null and end the list in
                    // evaluate.
                    int k=0;
                    for (int i=0; i<list1.size(); i++) {
                        String name = ((Column) list1.elementAt(i)).name;
                        if (name.equalsIgnoreCase("$$control")) {
                            continue;
                        }
                        for (int j=0; j<list2.size(); j++) {
                            if (name.equalsIgnoreCase(((Column) list2.elementAt(j)).name)) {
                                usingTests[k++] =
                                    new Search(join1, join2, name);
                            }
                        }
                    }
                }
                else {
                    tokens.push("search_condition");
                    left = new Search(prog, tables, aliases, this.cursors, negated);
                }
            }
            else if (tokens.accept("between_test")) {
                // x BETWEEN 1 AND 5 is tested as x >= 1 AND x <= 5; under NOT the operators and
                // conjunction flip to x < 1 OR x > 5.
                testKind = 2;
                tokens.push("expr");
                expr1 = new expression(tokens, tables, aliases);
                tokens.push(mark);
                tokens.push("expr2");
                tokens.push("expr");
                expr2 = new expression(tokens, tables, aliases, expr1); // LEQ
                tokens.push(mark);
                tokens.push("expr3");
                tokens.push("expr");
                expr3 = new expression(tokens, tables, aliases, expr1); // GEQ
                op = op_geq;
                upperOp = op_leq;
                conjunction = op_and;
                if (negated) {
                    op = op_lt;
                    upperOp = op_gt;
                    conjunction = op_or;
                }
                // setTypes also folds expr3 into kind and numKind; checkTypes is not called, so
                // BETWEEN registers no cursor condition.
                setTypes();
            }
            else if (tokens.accept("like_test")) {
                testKind = 3;
                if (tokens.accept("IGNORE")
                    || database.likeIgnoreCase) {
                    ignoreCase = true;
                }
                expr1 = new expression(tokens, tables, aliases);
                kind = expr1.kind;
                tokens.push(mark);
                pattern = (String) tokens.get("value");
                char escape = '\\';
                String escape2 = (String) tokens.get("escape");
                if (escape2 != null) {
                    escape = escape2.charAt(0);
                }
                // '%' becomes AC and '_' becomes US unless escaped
                //
                boolean escaped = false;
                StringBuffer pattern2 = new StringBuffer(pattern.length());
                for (int j=0; j<pattern.length(); j++) {
                    char c = pattern.charAt(j);
                    if (c == escape) {
                        escaped = true;
                    }
                    else if (!escaped && (c == '%')) {
                        pattern2.append('\0');
                    }
                    else if (!escaped && (c == '_')) {
                        pattern2.append('\1');
                    }
                    else {
                        pattern2.append(c);
                        escaped = false;
                    }
                }
                pattern = pattern2.toString();
                // Lower-casing leaves AC and US unchanged, and evaluate lower-cases the value the
                // same way.
                if (ignoreCase) {
                    pattern = pattern.toLowerCase();
                }
            }
            else if (tokens.accept("null_test")) {
                // NULL test is built as expr1 = the column's null value, or <> under NOT, and the
                // condition is also registered on the column's cursor; nullTest lets the
                // comparators match that null value.
                testKind = 4;
                expr1 = new expression(tokens, tables, aliases);
                Column col = expr1.column();
                Object value = col.nullValue();
                Cursor cursor = findCursor(expr1.getTableName());
                op = op_eq;
                expr2 = new expression(database, value);
                if (negated) {
                    op = op_neq;
                }
                setTypes();
                nullTest = true;
                cursor.addCondition(col, value, op, null, this);
            }
            else if (tokens.accept("set_test")) {
                // IN: a literal list is converted once through addValue to expr1's type; a
                // sub-query list is filled in evaluate. op is = for every element, with NOT
                // applied in evaluate.
                testKind = 5;
                expr1 = new expression(tokens, tables, aliases);
                kind = expr1.kind;
                numKind = expr1.precision;
                tokens.push(mark);
                if (!tokens.accept("select_statement")) {
                    Vector inList = (Vector) tokens.get("value");
                    inValues = new Vector(inList.size());
                    for (int i = 0; i < inList.size(); i++) {
                        tokens.push(inList.elementAt(i));
                        addValue(tokens.get("value"));
                    }
                }
                else {
                    subqueryMark = tokens.get("select_statement");
                    subquery = new SQLProg(database, tokens, transaction);
                }
                op = op_eq;
            }
            else if (tokens.accept("exist_test")) {
                // EXISTS keeps only the sub-query; evaluate runs it and sets exists.
                testKind = 6;
                subqueryMark = tokens.mark();
                subquery = new SQLProg(database, tokens, transaction);
            }
            else if (tokens.accept("search_condition")) {
                throw new SQLException("not supported yet");
            }
        }

        // restore match pointer
        //
        tokens.push(mark);
        tokens.skip(2);
    }

    /**
     * Adds the cursor of e's table if e names one; a null expression or one without a table adds
     * nothing.
     */
    void addCursor(Vector v, expression e) throws SQLException {
        if (e == null) {
            return;
        }
        String name = e.getTableName();
        if (name != null) {
            v.addElement(findCursor(name));
        }
    }

    /**
     * Adds e if it is an expression; otherwise e is taken as a Search and every expression of its
     * subtree is added.
     */
    void addExpr(Vector v, Object e) {
        if (e == null) {
            return;
        }
        if (e instanceof expression) {
            v.addElement(e);
        }
        else {
            Vector list = ((Search) e).collectExprs();
            for (int i=0; i<list.size(); i++) {
                v.addElement(list.elementAt(i));
            }
        }

    }


    /**
     * Adds each cursor collected from search's subtree, with no duplicate check.
     */
    void addSearch(Vector v, Search search) throws SQLException {
        if (search == null) {
            return;
        }
        Vector s = search.collectCursors();
        for (int i=0; i<s.size(); i++) {
            v.addElement(s.elementAt(i));
        }
    }


    /**
     * A String value is kept as is for string columns and otherwise parsed by numKind: 2 Integer,
     * 7 Float, 8 Double, 6 the currency's units, anything else Long. A string that does not parse throws
     * NumberFormatException. Non-String values are stored unchanged.
     */
    void addValue(Object value) throws SQLException {
        if (!(value instanceof String)) {
            inValues.addElement(value);
            return;
        }
        String sValue = (String) value;
        if (kind == 1) {
            inValues.addElement(sValue);
            return;
        }
        switch (numKind) {
        case 2:
            inValues.addElement(new Integer(sValue));
            break;
        case 7:
            inValues.addElement(new Float(sValue));
            break;
        case 8:
            inValues.addElement(new Double(sValue));
            break;
        case 6:
            inValues.addElement(expression.cast(sValue, 6, expr1.cur()));
            break;
        default:
            inValues.addElement(new Long(sValue));
            break;
        }
    }


    /**
     * Rejects a string/numeric mix, then, for an operator other than <> where neither category
     * exceeds 2 and not both are 2, hands the comparison to a cursor: a join of two different
     * tables, or a column against a fixed value.
     */
    void checkTypes() throws SQLException {
        if (expr1.kind != expr2.kind) {
            throw new SQLException("Illegal mixture of string/numeric.",
                                   "XOPEN?");
        }
        if (expr1.category > 2) {
            return;
        }
        if (expr2.category > 2) {
            return;
        }
        if (expr1.category == 2 &&
            expr2.category == 2) {
            return;
        }
        if (op == op_neq) {
            return;
        }
        String name1 = expr1.getTableName();
        String name2 = expr2.getTableName();
        Cursor cursor1 = null, cursor2 = null;
        // A comparison within one table registers nothing and is only checked in evaluate.
        if (name1 != null && name2 != null) {
            if (!name1.equalsIgnoreCase(name2)) {
                // two fields, fill one
                cursor1 = findCursor(name1);
                cursor2 = findCursor(name2);
                column1 = expr1.column();
                column2 = expr2.column();
                int n1 = column1.getRowCount();
                int n2 = column2.getRowCount();
                // With both columns indexed, only the cursor of the column with more rows gets the
                // condition, keyed on the other cursor; e.g. 1000 rows against 10 puts it on
                // cursor1, a tie on cursor2. With one indexed, that one's cursor gets it; with
                // neither, nothing.
                if (column1.isIndexed() &&
                    column2.isIndexed()) {
                    // add condition to one with more elements
                    //
                    if (n1 > n2) {
                        cursor1.addCondition(column1, cursor2, op, column2, this);
                    }
                    else {
                        cursor2.addCondition(column2, cursor1, op, column1, this);
                    }
                }
                else {
                    if (column1.isIndexed()) {
                        cursor1.addCondition(column1, cursor2, op, column2, this);
                    }
                    if (column2.isIndexed()) {
                        cursor2.addCondition(column2, cursor1, op, column1, this);
                    }
                }
            }
        }
        else {
            Cursor cursor;
            Object value;
            // One side names no table, so it is evaluated now with no row positions and becomes a
            // fixed value for the other side's column.
            if (name2 == null) {
                column1 = expr1.column();
                value = expr2.evaluate(null);
                cursor = findCursor(name1);
            }
            else {
                // Value on the left: e.g. 5 < t.x has op swapped to op_gt and the expressions
                // exchanged, so both the cursor condition and evaluate read t.x > 5.
                column1 = expr2.column();
                value = expr1.evaluate(null);
                cursor = findCursor(name2);
                op = SWAP_OP[op];   // value is left of comparison
                expression e = expr1; expr1 = expr2; expr2 = e;
            }
            cursor.addCondition(column1, value, op, null, this);
        }
    }


    /**
     * Used only by BETWEEN: upperOp compares against expr3, and conjunction joins the two bound
     * results.
     */
    int upperOp, conjunction;

    /**
     * Evaluates the condition for the given row positions.
     */
    boolean evaluate(int[] rowPos) throws SQLException {

        //
        // always true
        //
        if (alwaysTrue) {
            // Checks run in a fixed order and the first that returns decides: alwaysTrue, group
            // values, unbound, EXISTS sub-query, USING/NATURAL tests, stored EXISTS, AND/OR
            // children, BETWEEN, LIKE, comparison, IN; a node with none of these is true.
            return true;
        }
        
        // Group values are compared strings to strings exactly and otherwise as doubles, so an
        // Integer 3 equals a group value of 3.0; a value that is not a Number raises SQLException.
        // A group expression with a column is tested through column.matches; every value must match.
        if (!(groupExprs == null)) {
            for (int i=0; i<groupExprs.size(); i++) {
                Object groupValue = groupValues[i];
                expression e = (expression) groupExprs.elementAt(i);
                Column column = e.column();
                if (!(column == null)) {
                    boolean result =
                        column.matches(rowPos[e.tableIndex],
                                       groupValue, op_eq, true);
                    if (!result) {
                        return false;
                    }
                    continue;
                }
                Object value = e.evaluate(rowPos);
                if (value instanceof String
                    && groupValue instanceof String) {
                    if (!groupValue.equals(value)) {
                        return false;
                    }
                }
                else {
                    try {
                        double dvalue = ((Number) value).doubleValue();
                        if (!(((Number) groupValue).doubleValue() ==
                              dvalue)) {
                            return false;
                        }
                    }
                    catch (Exception exc) {
                        throw new SQLException(
                            "Cannot compare " + value
                            + " to group value "
                            + groupValue);
                    }
                }
            }
        }

        // In group mode nothing else in the tree is tested once the group values match.
        if (!(groupExprs == null)) {
            return true;
        }

        // unbound skips the condition only for a real row position; a call with null rowPos still
        // evaluates.
        if (unbound && rowPos != null) {
            return true;
        }

        // sub-query, run for the current row positions
        //
        if (subquery != null) {
          // The sub-query is run with the outer tables, aliases and rowPos, then its result table
          // is read.
          subquery.tokens.push(subqueryMark);
          subquery.resultTable = null;
          subquery.run(tables, aliases, rowPos);
          Table table = subquery.resultTable;
          // Once at least rowPos.length rows were read, the sub-query is dropped; later calls
          // reuse the expr2, inValues or exists built from this run.
          if (subquery.rowsRead >= rowPos.length) {
            subquery = null;
          }
          Vector list = table.getColList();
          Column column = null;
          // The value comes from the result column at list position 1; with a single-entry column
          // list, column stays null.
          if (list.size() > 1) {
            column = (Column) list.elementAt(1);
          }
          switch (testKind) {
            case 1:
              // An empty result compares against the column's null value, one row of a two-column
              // result against that row's value; any other shape raises SQLException.
              if (table.getRowCount() == 0) {
                expr2 = new expression(database, column.nullValue());
                setTypes();
              }
              else if (table.getColCount() == 2 &&
                       table.getRowCount() == 1) {
                Object value = column.getValue(1);
                expr2 = new expression(database, value);
                setTypes();
              }
              else {
                throw new SQLException("Row count="
                                         + table.getRowCount()
                                         + " col count=" + table.getColCount()
                                         + " in comparison sub-query");
              }
              break;
            case 5:
              // The result must have exactly two columns; the values of rows 1 through
              // getRowCount() are scanned.
              if (table.getColCount() != 2) {
                throw new SQLException("More than one column in 'IN' sub-query");
              }
              inValues = new Vector(column.getRowCount());
              for (int i=1; i<=column.getRowCount(); i++) {
                Object value = column.getValue(i);
                // Null results are left out of the IN list; strings pass through toString and
                // addValue, numbers of the tested type as they are, others (and currency) as amounts.
                if (!column.isNull(value)) {
                  if (kind == 1) {
                    addValue(column.toString(value));
                  }
                  else {
                    inValues.addElement(column.getType() == expr1.precision && numKind != 6 ? value
                      : Double.valueOf(((Number) column.amount(value)).doubleValue()));
                  }
                }
              }
              break;
            case 6:
              // EXISTS is true for any result row, flipped under NOT, and returned at once.
              if (table.getRowCount() > 0) {
                  exists = true;
              }
              else {
                  exists = false;
              }
              if (negated) {
                  exists = !exists;
              }
              return exists;
          }
        }

        //
        // join columns from USING or NATURAL
        //
        if (!(usingTests == null)) {
            // Every USING/NATURAL equality must hold; the first null slot ends the list as a
            // match.
            for (int i=0; i<usingTests.length; i++) {
                if (usingTests[i] == null) {
                    return true;
                }
                if (!usingTests[i].evaluate(rowPos)) {
                    return false;
                }
            }
            return true;
        }

        // An EXISTS node whose sub-query has been dropped returns the stored result.
        if (testKind == 6) {
            return exists;
        }

        //
        // AND / OR node
        //
        if (!(right == null)) {
            // Java's && and || short-circuit, so right is not evaluated once left decides.
            if (op == op_and) {
                return (left.evaluate(rowPos)
                        && right.evaluate(rowPos));
            }
            else {
                return (left.evaluate(rowPos)
                        || right.evaluate(rowPos));
            }
        }
        else if (!(left == null)) {
            return left.evaluate(rowPos);
        }

        // Both bounds use the comparator chosen by kind and numKind, then conjunction joins them;
        // e.g. x = 7 with bounds 1 and 5 gives 7 >= 1 true and 7 <= 5 false, so AND is false,
        // while negated 7 < 1 OR 7 > 5 is true.
        if (!(expr3 == null)) {  // upper and lower bounds
            Object fromValue = expr1.evaluate(rowPos);
            Object leftValue = expr2.evaluate(rowPos);
            Object rightValue = expr3.evaluate(rowPos);
            boolean lowerResult, upperResult;
            if (kind == 1) {
                lowerResult =
                    StringColumn.compare(fromValue, leftValue, op, false);
                upperResult =
                    StringColumn.compare(fromValue, rightValue, upperOp, false);
            }
            else {
                switch (numKind) {
                    case 2:
                        lowerResult = IntegerColumn.compare(fromValue, leftValue, op, false);
                        upperResult = IntegerColumn.compare(fromValue, rightValue, upperOp, false);
                        break;
                    case 7:
                        lowerResult = FloatColumn.compare(fromValue, leftValue, op, false);
                        upperResult = FloatColumn.compare(fromValue, rightValue, upperOp, false);
                        break;
                    case 8:
                        lowerResult = DoubleColumn.compare(fromValue, leftValue, op, false);
                        upperResult = DoubleColumn.compare(fromValue, rightValue, upperOp, false);
                        break;
                    default:
                        lowerResult = LongColumn.compareValues(fromValue, leftValue, op, false);
                        upperResult = LongColumn.compareValues(fromValue, rightValue, upperOp, false);
                }
            }
            if (conjunction == op_and) {
                return lowerResult && upperResult;
            }
            else {
                return lowerResult || upperResult;
            }
        }

        // A non-string value is turned into text by its column's toString before matching; NOT is
        // applied to the match result.
        if (!(pattern == null)) {
            Object value = expr1.evaluate(rowPos);
            // A NULL operand fails LIKE and NOT LIKE alike.
            if (expr1.isNull) {
                return false;
            }
            String sValue;
            if (value instanceof String) {
                sValue = (String) value;
            }
            else {
                sValue = expr1.column().toString(value);
            }
            if (ignoreCase) {
                sValue = sValue.toLowerCase();
            }
            if (negated) {
                return !like(sValue, pattern, 0, 0);
            }
            return like(sValue, pattern, 0, 0);
        }
        else if (!(expr2 == null)) {
            // Also serves the NULL test: kind 1 compares as strings or blobs, otherwise numKind
            // picks the typed comparator, with nullTest passed through.
            Object fromValue = expr1.evaluate(rowPos);
            Object leftValue = expr2.evaluate(rowPos);
            // A NULL fails a comparison; a currency meets another number type as its amount.
            if (!nullTest && (expr1.isNull || expr2.isNull)) {
                return false;
            }
            if (!nullTest && kind != 1 && (expr1.precision == 6) != (expr2.precision == 6)) {
                return DoubleColumn.compare(Double.valueOf(expression.amount(expr1, (Number) fromValue)),
                    Double.valueOf(expression.amount(expr2, (Number) leftValue)), op, false);
            }
            if (kind == 1) {
                if (numKind == 10) {
                    return BlobColumn.compare(fromValue, leftValue, op, nullTest);
                }
                else {
                    return StringColumn.compare(fromValue, leftValue, op, nullTest);
                }
            }
            else {
                switch (numKind) {
                    case 2:
                        return IntegerColumn.compare(fromValue, leftValue, op, nullTest);
                    case 7:
                        return FloatColumn.compare(fromValue, leftValue, op, nullTest);
                    case 8:
                        return DoubleColumn.compare(fromValue, leftValue, op, nullTest);
                    case 10:
                        return BlobColumn.compare(fromValue, leftValue, op, nullTest);
                    default:
                        return LongColumn.compareValues(fromValue, leftValue, op, nullTest);
                }
            }
        }
        else if (!(inValues == null)) {
            // The list is scanned in order and the first matching element decides; e.g. x = 2 with
            // list (1, 2) returns true, or false under NOT, and no match returns negated.
            Object fromValue = expr1.evaluate(rowPos);
            if (expr1.isNull) {
                return false; // NULL matches nothing in the list
            }
            for (int i=0; i<inValues.size(); i++) {
                Object leftValue = inValues.elementAt(i);
                boolean result;
                if (leftValue instanceof Double) {  // a double, or an amount from a sub-query
                    result = DoubleColumn.compare(Double.valueOf(expression.amount(expr1, (Number) fromValue)), leftValue, op, false);
                }
                else if (kind == 1) {
                    if (numKind == 10) {
                        result = BlobColumn.compare(fromValue, leftValue, op, false);
                    }
                    else {
                        result = StringColumn.compare(fromValue, leftValue, op, false);
                    }
                }
                else {
                    switch (numKind) {
                        case 2:
                            result = IntegerColumn.compare(fromValue, leftValue, op, false);
                            break;
                        case 7:
                            result = FloatColumn.compare(fromValue, leftValue, op, false);
                            break;
                        case 8:
                            result = DoubleColumn.compare(fromValue, leftValue, op, false);
                            break;
                        default:
                            result = LongColumn.compareValues(fromValue, leftValue, op, false);
                    }
                }
                if (result) {
                    return !negated;
                }
            }
            return negated;
        }

        //
        // no condition at this level
        //
        return true;
    }


    /**
     * Clears unbound on this node and every node below it.
     */
    void reset() {
        unbound = false;
        if (!(left == null)) {
            left.reset();
        }
        if (!(right == null)) {
            right.reset();
        }
    }


    /**
     * Cursors of all tables referred to in this tree.
     */
    Vector collectCursors() throws SQLException {
        // Walks expr1, expr2, expr3, then left and right recursively; a cursor is added once per
        // reference, so the list can repeat cursors.
        Vector v = new Vector(10, 10);
        addCursor(v, expr1);
        addCursor(v, expr2);
        addCursor(v, expr3);
        addSearch(v, left);
        addSearch(v, right);
        return v;
    }

    Vector collectExprs() {
        // Lists the expressions of this node and its subtree in the same order as collectCursors;
        // the elements are the node's own expression objects.
        Vector v = new Vector(10, 5);
        addExpr(v, expr1);
        addExpr(v, expr2);
        addExpr(v, expr3);
        addExpr(v, left);
        addExpr(v, right);
        return v;
    }

    Cursor joinCursor(String what, matchedTokens tokens) throws SQLException {
        // Reads the table name of one join item and returns its cursor; a nested join
        // specification inside the item raises SQLException.
        Object mark = tokens.push(what);
        if (tokens.accept("join_spec")){
            throw new SQLException("Nested joins not supported yet");
        }
        Cursor cursor = findCursor((String) tokens.get("tableName"));
        tokens.push(mark);
        return cursor;
    }


    /**
     * Smallest level of any expression or sub-search in this tree.
     */
    int lowestLevel() {
        // Integer.MAX_VALUE when the tree holds no expression, so a parent's minimum ignores empty
        // subtrees.
        int levelLeft = Integer.MAX_VALUE;
        if (expr1 != null) {
            levelLeft = expr1.level();
        }
        if (expr2 != null) {
            int rl = expr2.level();
            if (rl < levelLeft) {
                levelLeft = rl;
            }
        }
        if (expr3 != null) {
            int rl = expr3.level();
            if (rl < levelLeft) {
                levelLeft = rl;
            }
        }
        if (left != null) {
            int rl = left.lowestLevel();
            if (rl < levelLeft) {
                levelLeft = rl;
            }
        }
        if (right != null) {
            int rl = right.lowestLevel();
            if (rl < levelLeft) {
                levelLeft = rl;
            }
        }
        return levelLeft;
    }


    /**
     * Advances the cursors until a row combination satisfies
     * the condition; returns the row positions, or null when
     * there are no more.
     */
    int[] nextRow() throws SQLException {
        // Each pass advances unless rowPos was just primed, then evaluates, until a combination
        // passes or the cursors run out.
        if (done) {
            return null;
        }
        boolean result = false;
        do {
            if (!primed) {
                advance(0);
            }
            primed = false;
            if (!done) {
                result = evaluate(rowPos);
            }
        } while (!result && !done);
        if (done) {
            return null;
        }
        // Each cursor with an index is told its current row through index.use; slots at 0 are
        // skipped.
        for (int i=0; i<cursors.length; i++) {
            int pos = rowPos[i];
            if (cursors[i].index == null || pos == 0) {
                continue;
            }
            cursors[i].index.use(pos);
        }
        // The shared rowPos array itself is returned, so its contents change on the next call.
        return rowPos;
    }


    Cursor findCursor(String name) throws SQLException {
        // Aliases are searched first, then table names, both case-insensitively and from the end,
        // so a later duplicate wins; the position found also indexes cursors.
        for (int i=aliases.size() - 1; i>=0; i--) {
            if (((String) aliases.elementAt(i)).equalsIgnoreCase(name)) {
                return cursors[i];
            }
        }
        for (int i = tables.size() - 1; i >= 0; i--) {
            if (((Table) tables.elementAt(i)).getTableName().equalsIgnoreCase(name)) {
                return cursors[i];
            }
        }
        throw new SQLException("Internal error: cursor not found for table: "
            + name, "XOPEN?");
    }


    void advance(int level) throws SQLException {
        // Steps the cursor at this level; while it reports state 0, the next level is stepped and
        // this one stepped again, carrying like an odometer. At the last level state 0 sets done,
        // ending the scan.
        int rt = cursorOrder[level];
        cursors[rt].next();
        while (cursors[rt].state() == 0 && !done) {
            if (level < cursors.length - 1) {
                advance(level+1);  // next level
                if (cursors[rt].state() == 0) {
                    cursors[rt].next();
                }
            }
            else {
                cursors[rt].next();
                done = true;
            }
        }
    }


    /**
     * Markers written into LIKE patterns: AC for an unescaped '%', US for an unescaped '_'.
     */
    static final char AC = 0;
    static final char US = 1;


    /**
     * Matches value from firstIx against pattern from firstLikeIx; on AC it retries the rest of
     * the pattern at each remaining value position by recursion. An empty value or pattern never
     * matches, even a pattern of only AC.
     */
    boolean like(String value, String pattern,
                 int firstIx, int firstLikeIx) {
        if(value.length() == 0) {
            return false;
        }
        if(pattern.length() == 0) {
            return false;
        }
        // E.g. value "abc" with pattern 'a', AC, 'c': 'a' matches, AC then tries 'c' against "bc"
        // and fails, moves one character on and tries "c", where both strings end together, so the
        // result is true.
        char firstChar = value.charAt(firstIx++);
        char firstLikeChar = pattern.charAt(firstLikeIx++);
        int n1 = value.length(), n2 = pattern.length();
        boolean more = true;
        while (more) {
            // AC at the pattern's end matches whatever is left of value.
            if (firstLikeChar == AC) {
                if (firstLikeIx == n2) {
                    return true;
                }
                else if (like(value, pattern, firstIx-1, firstLikeIx)) {
                    return true;
                }
                else if (firstIx == n1) {
                    return false;
                }
                firstChar = value.charAt(firstIx++);
            }
            else if (firstLikeChar != firstChar
                     && firstLikeChar != US) { // US wildcard
                return false;
            }
            else if (firstIx == n1 && firstLikeIx == n2) {
                return true;
            }
            else if (firstIx == n1 || firstLikeIx == n2) {
                break;
            }
            else {
                firstChar = value.charAt(firstIx++);
                firstLikeChar = pattern.charAt(firstLikeIx++);
            }
        }
        // E.g. value "ab" with pattern 'a', 'b', AC: value ends with firstLikeIx 2, n2 is 3 and
        // the last character is AC, so the match succeeds.
        return (n2 == firstLikeIx + 1  // only a trailing AC left
                && pattern.charAt(n2-1) == AC);
    }


    static int matchOp(String[] names, matchedTokens tokens) {
        // Starts at 1 so only real operators are accepted; returns the position in names, which is
        // the op code, or op_null if none matches.
        for (int i=1; i<names.length; i++) {
            if (tokens.accept(names[i])) {
                return i;
            }
        }
        return op_null;
    }


    void restart() throws SQLException {

        // A restart while primed is still set, with no nextRow since the last priming, marks the
        // scan done; otherwise the cursors are primed again.
        if (primed) {
            done = true;
        }
        else {
            done = false;
        }
        primed = true;

        // initialize rowPos for cursor
        //
        for (int i=0; i<cursors.length; i++) {
            while (rowPos[i] == 0 && !done) {
                advance(0);
            }
            if (done) {
                break;
            }
        }
    }


    void replaceExprs(Vector these, Vector exprs) {
    	// Each of expr1, expr2 and expr3 that is the very object these[i] (compared with ==) is
    	// replaced through replaceWith by exprs[i], then the same runs down left and right; these
    	// and exprs pair by index.
    	for (int i=0; i<these.size(); i++) {
	  if (expr1 == these.elementAt(i)) {
	    expr1.replaceWith((expression) exprs.elementAt(i));
	  }
	  if (expr2 == these.elementAt(i)) {
	    expr2.replaceWith((expression) exprs.elementAt(i));
	  }
	  if (expr3 == these.elementAt(i)) {
	    expr3.replaceWith((expression) exprs.elementAt(i));
	  }
	}
	if (left != null) {
	  left.replaceExprs(these, exprs);
	}
	if (right != null) {
	  right.replaceExprs(these, exprs);
	}
    }


    void setUnbound(boolean b) {
        // Read by evaluate and cleared for the whole tree by reset.
        unbound = b;
    }


    /**
     * Sets kind and numKind from the compared expressions.
     */
    void setTypes() {
        // A string on either of the first two sides makes kind 1; numKind is the larger precision,
        // e.g. an int (2) against a double (8) gives 8 and a double comparison. expr3 counts only
        // when both first sides are numeric.
        if (expr1.kind == 1 || expr2.kind == 1) {
            kind = 1;
            numKind = Math.max(expr1.precision, expr2.precision);
            return;
        }
        numKind = Math.max(expr1.precision, expr2.precision);
        if (expr3 == null) {
            return;
        }
        if (expr3.kind == 1) {
            kind = 1;
            return;
        }
        numKind = Math.max(expr3.precision, numKind);
    }


    void setGroup(Vector these, Object[] values,
                  indexTable index) throws SQLException {
        // values are copied into a Vector for the index lookup; with an index, cursor 0 takes lo
        // and hi from the lookup, has its position reset and is stepped once.
        groupExprs = these;
        groupValues = values;
        Vector modifierList = new Vector(values.length);
        for (int i=0; i<values.length; i++) {
            modifierList.addElement(values[i]);
        }
        if (!(index == null)) {
            int[] rowIxs = index.lookup(modifierList, true);
            cursors[0].lo = rowIxs[0];
            cursors[0].hi = rowIxs[1];
            cursors[0].pos = 0;
            cursors[0].next();
        }
    }


    void setPositions(int[] rowPos) throws SQLException {
        // Moves each cursor to the given row; afterwards any 0 in this search's own rowPos sets
        // done.
        for (int i=0; i<rowPos.length; i++) {
            cursors[i].setRow(rowPos[i]);
        }
        for (int i=0; i<cursors.length; i++) {
            if (this.rowPos[i] == 0) {
                done = true;
            }
            if (done) {
                break;
            }
        }
    }
}
