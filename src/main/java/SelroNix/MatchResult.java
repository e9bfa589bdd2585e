/*
 * Carries the outcome of matching one query block against the schema: its kind, its table name,
 * the names it uses, and a binding map that callers fill in.
 */
package SelroNix;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * How far a query block's table and names are known. None: the table is not in the catalog.
 * Full: its definition is loaded and every name the block uses is a column of it. Partial:
 * anything else.
 */
class MatchResult {
	enum Kind { Full, Partial, None }

	private final Kind kind;
	private final String tableName;
	private final Set<String> names;
	/**
	 * Keyed ignoring case, so "Id" and "ID" are one binding; the map starts empty, and the getter
	 * returns this live instance.
	 */
	private final Map<String, TableDefinition.Column> bindings = new TreeMap<String, TableDefinition.Column>(String.CASE_INSENSITIVE_ORDER);

	public MatchResult(Kind kind, String tableName, Set<String> names) {
		this.kind = kind;
		this.tableName = tableName;
		this.names = names;
	}

	public Kind getKind() { return kind; }
	public String getTableName() { return tableName; }

	/**
	 * The column names the block uses.
	 */
	public Set<String> getNames() { return names; }

	/**
	 * The names bound so far, with their columns.
	 */
	public Map<String, TableDefinition.Column> getBindings() { return bindings; }
}
