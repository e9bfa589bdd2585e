/*
 * Holds the query expression that a rewrite produces, for the caller to run.
 */
package SelroNix;

/**
 * What a rewrite gives: the query to execute.
 */
class PlanResult {
	private final QueryExpression query;

	public PlanResult(QueryExpression query) { this.query = query; }

	public QueryExpression getQuery() { return query; }
}
