/*
 * Extends a query expression with the clauses that only a SELECT has: WHERE, ORDER BY and LIMIT.
 */
package SelroNix;

/**
 * A SELECT: the query with its WHERE conditions, ORDER BY items and LIMIT.
 */
class SelectQuery extends QueryExpression {
	private NodeList<Condition> where = new NodeList<Condition>();
	private NodeList<OrderByItem> orderBy = new NodeList<OrderByItem>();
	private Literal limit;

	public SelectQuery(Object context) { super(context); }

	public NodeList<TableReference> getTables() { return tables; }
	public NodeList<Condition> getWhere() { return where; }
	public NodeList<OrderByItem> getOrderBy() { return orderBy; }
	public Literal getLimit() { return limit; }

	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setColumns(NodeList<SelectItem> value) { columns = value; }

	/**
	 * Replaces any earlier tables with a fresh list that holds only this one.
	 */
	public void setTable(TableReference value) {
		tables = new NodeList<TableReference>();
		tables.add(value);
	}

	public void setOrderBy(NodeList<OrderByItem> value) { orderBy = value; }
	public void setLimit(Literal value) { limit = value; }

	@Override
	public SelectQuery clone() {
		// The inherited lists are already renewed by the superclass clone; here WHERE and ORDER BY
		// also get lists of their own.
		SelectQuery copy = (SelectQuery) super.clone();
		copy.where = new NodeList<Condition>(where);
		copy.orderBy = new NodeList<OrderByItem>(orderBy);
		return copy;
	}
}
