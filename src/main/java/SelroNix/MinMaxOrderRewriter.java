package SelroNix;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a block whose select list holds only MIN or MAX of one column. The result is an outer
 * aggregate over an inner query that is sorted on that column and cut to one row.
 */
class MinMaxOrderRewriter extends AbstractQueryRewriter
{
    private static String minName = "MIN";
    private static String maxName = "MAX";
    /**
     * collectMinMax fills this list. Excluded functions pass its check but are not added here.
     */
    private List<FunctionCall> candidates = new ArrayList<FunctionCall>();

    public MinMaxOrderRewriter(QueryBlockPlan aQuery, Schema aSchema)
    {
        super(aQuery, aSchema);
    }
    
    /**
     * Returns false for anything but MIN or MAX over exactly one plain column reference, and that
     * cancels the rewrite.
     */
    private boolean collectMinMax(Expression aCol) throws Exception
    {
        FunctionDefinition definition = findFunction(aCol);
        if( definition == null )
            return false;       
        
        if( NameUtil.namesEqual(definition.getName(),  minName) || 
            NameUtil.namesEqual(definition.getName(), maxName))
        {
            NodeList exprsList = ((FunctionCall)aCol).getArguments();
            if( exprsList == null || exprsList.size() != 1 )
                return false;
            
            if( !( exprsList.get(0) instanceof ColumnRef ) )
                return false;
            
            if (!isExcluded(definition)) 
                candidates.add((FunctionCall) aCol);

            return true;
        }
        
        return false;
    }
    
    /**
     * Example: SELECT MIN(a) x, MIN(a) y FROM t becomes SELECT MIN(x), MIN(y) FROM (SELECT t.a x,
     * t.a y FROM t ORDER BY t.a ASC LIMIT 1) t. Returns null, leaving the block unchanged, unless
     * it has one plain table and no grouping, join or limit.
     */
    @Override
    protected QueryExpression rewriteMinMax(QueryBlockPlan queryBlockPlan) throws Exception
    {
        QueryExpression queryExpr = queryBlockPlan.getQueryBlock().getStatement().getQueryExpression();
        if( !( queryExpr instanceof SelectQuery ) )
            return null;

        if( queryExpr.getGroupBy() != null && queryExpr.getGroupBy().size() > 0)
            return null;

        if( queryExpr.getJoins() != null &&  queryExpr.getJoins().size() > 0)
            return null;

        final SelectQuery selectQuery = (SelectQuery) queryExpr;
        if( selectQuery.getLimit() != null )
            return null;

        // Exactly one table is required.
        NodeList tables = selectQuery.getTables();
        if( tables == null || tables.size() != 1 )
            return null;

        TableReference relationExpr = queryExpr.getTable();
        if( relationExpr.isJoin() || relationExpr.isSubquery() || relationExpr.isFunction() ||
                relationExpr.isUnion())
            return null;

        // collect all MIN and MAX aggregate functions
        for( SelectItem exprItem : queryExpr.getColumns())
        {
            // One select item that does not qualify cancels the whole rewrite.
            if( !collectMinMax(exprItem) )
                return null;
        }

        // check if they all fit the same column and they all come with same function: MIN or MAX
        ColumnRef aggCol = null;
        FunctionCall aggregate = null;
        
        NodeList aggregateList = null;
        
        for( FunctionCall aggItem : candidates )
        {
            NodeList exprsList = aggItem.getArguments();
            if( exprsList == null || exprsList.size() > 1)
                return null;
            Expression col = (Expression) exprsList.get(0);

            if( !( col instanceof ColumnRef ) )
                return null;

            ColumnRef curAggCol = (ColumnRef)col;
            // Mixing columns, or mixing MIN with MAX, cancels the rewrite, since one sort order
            // serves only one function on one column.
            if( aggCol == null )
            {
                aggCol = curAggCol;
                aggregate = aggItem; // MIN / MAX
            }
            else if(!( NameUtil.namesEqual(aggCol.getColumnName(),
                    curAggCol.getColumnName()) && 
                    NameUtil.namesEqual(aggregate.getName(), aggItem.getName()) ) )
                return null;


            // Create a column reference for each aggregate, keeping the aggregate's alias
            ColumnRef tmpCol = new ColumnRef( relationExpr.clone(), curAggCol.getColumnName(), aggItem.getAlias());
            if( aggregateList == null )
                aggregateList = new NodeList();
            
            aggregateList.add(tmpCol);
        }

        // They do not fit the min optimization pattern
        if( aggCol == null )
            return null;

        // MIN sorts ascending so the first row holds the smallest value. MAX sorts descending.
        boolean minOrdering = NameUtil.namesEqual(aggregate.getName(), minName);

        SelectQuery query = (SelectQuery) queryExpr.clone();
        query.setColumns(aggregateList);

        // To do MIN or MAX, create an inner, ordered query
        final ColumnRef aggColumn = new ColumnRef(relationExpr.clone(), aggCol.getColumnName());
        OrderByItem order = new OrderByItem(aggColumn, 
            minOrdering ? SortDirection.Asc : SortDirection.Desc, true, false);

        NodeList orderByClause = new NodeList();
        orderByClause.add(order);
        query.setOrderBy(orderByClause);

        // One row is enough because every item reads the same column's extreme value.
        query.setLimit(new Literal(LiteralType.NUMBER, "1"));

        // Now create the outer query block having all aggregates (MAX, MIN) that were applied to the column gathered
        // in the previous table expression. This outer query will provide the small amount of data to aggregate (1 row)

        // Create a list of aggregates to be applied on the single row returned from the 'inner' query
        NodeList newAggregateList = new NodeList();
        // Aggregating the single inner row again returns its value. On an empty table it still
        // yields one row with NULL, as the plain aggregate would.
        for( SelectItem aggColItem : (NodeList<SelectItem>) aggregateList )
        {
            NodeList exprlist = new NodeList();
            exprlist.add(new ColumnRef(aggColItem.getAlias()));

            newAggregateList.add(new FunctionCall( 
                minOrdering ? minName : maxName, exprlist));
        }

        // The derived table keeps the original alias so references to it still resolve.
        relationExpr = new TableReference(query, relationExpr.getAlias());

        SelectQuery outerQuery = new SelectQuery(queryExpr.getContext());
        outerQuery.setTable( relationExpr );
        outerQuery.setColumns(newAggregateList);

        return outerQuery;
    }
    
    /**
     * No match gives null, and a partial match goes on only once resolved. Resolved parts are
     * merged into the match even when resolution stays incomplete.
     */
    @Override
    protected PlanResult evaluatePlan(PlanEnvironment planEnv, QueryBlockPlan queryBlockPlan, boolean rewritePlan) throws Exception
    {
        QueryBlock queryBlock = queryBlockPlan.getQueryBlock();
        MatchResult matching = planEnv.match(queryBlock);
        switch( matching.getKind() )
        {
            case Partial:
            {
                // a partial match is only usable when it can be resolved
                PartialMatchResolver resolver = new PartialMatchResolver(queryBlock.getStatement().getCatalog(), planEnv.getMetadata(), planEnv.getSettings());
                resolver.resolve(matching, false);
                QueryMatchUtil.merge(matching, resolver.getResolved());
                if( resolver.isResolved() )
                    break;
                return null;
            }
            case None: 
                return null;
            default:
                break;
        }

        return super.evaluatePlan(planEnv, queryBlockPlan, rewritePlan);
    }    
}
