/*
 * Pairs a connection's schema with its settings and classifies a query block by how much of its
 * table and column names the loaded schema already covers.
 */
package SelroNix;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a plan is made in: the connection's schema and settings.
 */
class PlanEnvironment {
	private final Schema metadata;
	private final Properties settings;

	public PlanEnvironment(Schema metadata, Properties settings) {
		this.metadata = metadata;
		this.settings = settings;
	}

	public Schema getMetadata() { return metadata; }
	public Properties getSettings() { return settings; }

	public MatchResult match(QueryBlock block) {
		SqlStatement statement = block.getStatement();
		// The block's query expression must be a SelectQuery; any other kind throws
		// ClassCastException here.
		SelectQuery query = (SelectQuery) statement.getQueryExpression();
		TableReference table = query.getTable();
		Set<String> names = namesOf(query);
		// A table named Orders counts only if the catalog has "Orders.rsd"; a missing table, a
		// subquery or no such entry gives None with no table name.
		if (table == null || table.isSubquery() || !statement.getCatalog().hasSchema(table.getName() + ".rsd")) {
			return new MatchResult(MatchResult.Kind.None, null, names);
		}
		TableDefinition definition = metadata.getTable(table.getName());
		boolean full = definition != null;
		for (String name : names) {
			// One unknown name, or no loaded definition, makes the match Partial; a loaded table
			// with no used names is Full.
			if (definition == null || definition.getColumn(name) == null) full = false;
		}
		MatchResult match = new MatchResult(full ? MatchResult.Kind.Full : MatchResult.Kind.Partial, table.getName(), names);
		if (full) {
			// Bindings are filled only for Full; a Partial match's bindings stay empty.
			for (String name : names) match.getBindings().put(name, definition.getColumn(name));
		}
		return match;
	}

	/**
	 * The column names that the select list, WHERE and ORDER BY use.
	 */
	private static Set<String> namesOf(SelectQuery query) {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		NodeList<Expression> expressions = new NodeList<Expression>(query.getColumns());
		for (SelectItem item : query.getColumns()) {
			// Arguments are taken one level deep: a call nested inside an argument is not
			// searched.
			if (item instanceof FunctionCall) expressions.addAll(((FunctionCall) item).getArguments());
		}
		for (Condition condition : query.getWhere()) expressions.add(condition.getColumn());
		for (OrderByItem order : query.getOrderBy()) expressions.add(order.getExpression());
		for (Expression e : expressions) {
			// The "*" name is left out, and the case-insensitive set keeps "Id" and "ID" as one
			// name.
			if (e instanceof ColumnRef && !((ColumnRef) e).getColumnName().equals("*")) names.add(((ColumnRef) e).getColumnName());
		}
		return names;
	}
}
