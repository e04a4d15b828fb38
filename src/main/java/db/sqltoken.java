package db;

import java.sql.SQLException;

/**
 * The shared SQL parser: turns statement text into a matchedTokens tree. Nodes are (name, value?,
 * children); keywords and operators are leaves named as written in upper case. Shapes, ? optional:
 * select_statement: SELECT DISTINCT? select_list from_clause where_clause? group_clause?
 *   having_clause? order_clause?
 * select_list: select_item...; select_item: star (value: qualifier, or none for *) | expr alias?
 * from_clause: FROM (table_ref | join_spec)...; table_ref: tableName alias?
 * join_spec: join; join: join_item INNER? LEFT|RIGHT|FULL? OUTER? NATURAL? JOIN join_item2
 *   (ON search_condition | USING colName...); join_item(2): tableName (alias or name) table_ref
 * where_clause: WHERE search_condition; having_clause: HAVING search_condition
 * group_clause: GROUP BY expr...; order_clause: ORDER BY order_item...;
 *   order_item: orderName (value: name, t.name or position) ASC|DESC?
 * search_condition: search_item search_item2?; search_item2: AND|OR search_condition;
 *   search_item: NOT? (test | search_condition); an AND chain inside OR is wrapped in a
 *   search_item holding a search_condition. Tests as Search reads them (GAPS.md section 4).
 * expr: one of column (value as written: name or q.name), string (value: text), number (value:
 *   text), param (value: Integer, 1-based), NULL, NOW, function (value COUNT|SUM|AVG|MIN|MAX)
 *   with star or expr, neg with expr, binary with expr (+|-|*|/) expr, expr (parentheses)
 * insert_statement: INSERT INTO tableName column_list? VALUES value_list;
 *   column_list: colName...; value_list: expr...
 * update_statement: UPDATE tableName SET assignment... where_clause?; assignment: colName expr
 * delete_statement: DELETE FROM tableName where_clause?
 * create_table_statement: CREATE TABLE tableName column_def...
 *   column_def: colName typeName (value: type word) length? (value: n) and options: PRIMARY_KEY,
 *   UNIQUE, NOT_NULL, AUTO_INCREMENT, default (value: literal text, or NULL), cache_type (value
 *   CACHE_ROWS|CACHE_PERCENT) cache_amount (value: n)
 * drop_table_statement: DROP TABLE tableName; drop_index_statement: DROP INDEX indexName
 * create_index_statement: CREATE UNIQUE? INDEX indexName ON tableName colName...
 * alter_table_statement: ALTER TABLE tableName (ADD column_def | DROP colName)
 * commit_statement: COMMIT; rollback_statement: ROLLBACK; shutdown_statement: SHUTDOWN
 */
class sqltoken {
	Database database;

	sqltoken(Database db) {
		database = db;
	}

	void init() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void addIgnoredKeyword(String word) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	matchedTokens parse(String sql) throws SQLException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
