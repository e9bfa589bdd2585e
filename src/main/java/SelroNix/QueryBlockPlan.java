/*
 * Keeps a query block together with the query its plan will execute, which may be swapped for a
 * rewritten one.
 */
package SelroNix;

/**
 * The plan of a query block: the query to execute, at first the statement's own.
 */
class QueryBlockPlan {
	private final QueryBlock queryBlock;
	private QueryExpression query;

	public QueryBlockPlan(QueryBlock queryBlock) {
		this.queryBlock = queryBlock;
		// Starts from the statement's own query, so the block runs unchanged unless setQuery later
		// replaces it. The parser sets a query only for SELECT, so for INSERT, UPDATE or DELETE
		// this starts as null.
		this.query = queryBlock.getStatement().getQueryExpression();
	}

	public QueryBlock getQueryBlock() { return queryBlock; }
	public QueryExpression getQuery() { return query; }
	public void setQuery(QueryExpression value) { query = value; }
}
