/*
 * Holds the parts of a query shared by every kind of query expression. It keeps the select list,
 * the table references, joins and grouping, plus an opaque context object; the parser passes the
 * owning SqlStatement as that context. The subclass SelectQuery adds WHERE, ORDER BY and LIMIT,
 * and it extends clone in the same way.
 */
package SelroNix;

/**
 * A query: its select list, its tables, joins and grouping, and the statement it belongs to.
 */
class QueryExpression implements Cloneable {
	private final Object context;
	protected NodeList<SelectItem> columns = new NodeList<SelectItem>();
	protected NodeList<TableReference> tables = new NodeList<TableReference>();
	protected NodeList joins = new NodeList();
	protected NodeList groupBy = new NodeList();

	public QueryExpression(Object context) { this.context = context; }

	public Object getContext() { return context; }
	public NodeList<SelectItem> getColumns() { return columns; }
	public NodeList getJoins() { return joins; }
	public NodeList getGroupBy() { return groupBy; }

	/**
	 * Only the first table is treated as the query's table; null when no table was set.
	 */
	public TableReference getTable() { return tables.isEmpty() ? null : tables.get(0); }

	/**
	 * A copy whose lists are its own, so that changing the copy leaves this query as it was.
	 */
	@Override
	public QueryExpression clone() {
		try {
			// super.clone copies every field as it stands, so the context stays shared with the
			// copy and only the four lists below are replaced.
			QueryExpression copy = (QueryExpression) super.clone();
			copy.columns = new NodeList<SelectItem>(columns);
			copy.tables = new NodeList<TableReference>(tables);
			copy.joins = new NodeList(joins);
			copy.groupBy = new NodeList(groupBy);
			return copy;
		}
		catch (CloneNotSupportedException e) {
			// Cannot be reached, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
