/*
 * Holds the result of parsing one SQL statement. A SELECT fills only the query. INSERT, UPDATE and
 * DELETE instead fill the table name, plus their assignments and WHERE conditions where the
 * statement has them.
 */
package SelroNix;

/**
 * A parsed SQL statement: a SELECT's query, or the table, assignments and WHERE conditions of an
 * INSERT, UPDATE or DELETE; with the catalog its tables are read from.
 */
class SqlStatement {
	private final String kind;
	private final SchemaCatalog catalog;
	private SelectQuery query;
	private String tableName;
	private final NodeList<Condition> assignments = new NodeList<Condition>();
	private final NodeList<Condition> where = new NodeList<Condition>();

	public SqlStatement(String kind, SchemaCatalog catalog) {
		this.kind = kind;
		this.catalog = catalog;
	}

	/**
	 * SELECT, INSERT, UPDATE or DELETE.
	 */
	public String getKind() { return kind; }
	public SchemaCatalog getCatalog() { return catalog; }
	/**
	 * Null for any statement other than SELECT.
	 */
	public QueryExpression getQueryExpression() { return query; }
	public void setQueryExpression(SelectQuery value) { query = value; }
	/**
	 * Null for SELECT, whose table is held in the query instead.
	 */
	public String getTableName() { return tableName; }
	public void setTableName(String value) { tableName = value; }

	/**
	 * INSERT's columns with their values, or UPDATE's SET list.
	 */
	public NodeList<Condition> getAssignments() { return assignments; }
	public NodeList<Condition> getWhere() { return where; }
}
