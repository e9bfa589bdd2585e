/*
 * Ties a query block to the parsed SQL statement that the block's plan runs.
 */
package SelroNix;

/**
 * The block of a statement that a plan runs.
 */
class QueryBlock {
	private final SqlStatement statement;

	public QueryBlock(SqlStatement statement) { this.statement = statement; }

	public SqlStatement getStatement() { return statement; }
}
