package SelroNix;

/**
 * Base of the rewriters that replace a query block's query by an equivalent one that is cheaper
 * to run.
 */
abstract class AbstractQueryRewriter
{
	protected final QueryBlockPlan plan;
	protected final Schema schema;

	public AbstractQueryRewriter(QueryBlockPlan plan, Schema schema)
	{
		this.plan = plan;
		this.schema = schema;
	}

	/**
	 * The definition of the function an expression calls, or null when it calls none the schema
	 * knows.
	 */
	protected FunctionDefinition findFunction(Expression expression)
	{
		return expression instanceof FunctionCall ? schema.getFunction(((FunctionCall) expression).getName()) : null;
	}

	/**
	 * This driver's schema excludes no function from rewriting.
	 */
	protected boolean isExcluded(FunctionDefinition definition)
	{
		return false;
	}

	protected abstract QueryExpression rewriteMinMax(QueryBlockPlan queryBlockPlan) throws Exception;

	/**
	 * Null where the rewrite does not apply; else the rewritten query, which the plan then
	 * holds when rewritePlan is set.
	 */
	protected PlanResult evaluatePlan(PlanEnvironment planEnv, QueryBlockPlan queryBlockPlan, boolean rewritePlan) throws Exception
	{
		QueryExpression rewritten = rewriteMinMax(queryBlockPlan);
		if (rewritten == null) return null;
		if (rewritePlan) queryBlockPlan.setQuery(rewritten);
		return new PlanResult(rewritten);
	}
}
