/*
 * Used when matching could not bind every name: resolve loads the table definition, binds each
 * name the block uses to a column, and records whether every name was bound.
 */
package SelroNix;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Completes a partial match: loads the table's definition from the catalog into the schema and
 * binds the names the block uses to its columns.
 */
class PartialMatchResolver {
	private final SchemaCatalog catalog;
	private final Schema metadata;
	/**
	 * Keys are case-insensitive, and bindings accumulate across resolve calls, since nothing
	 * clears the map.
	 */
	private final Map<String, TableDefinition.Column> resolved = new TreeMap<String, TableDefinition.Column>(String.CASE_INSENSITIVE_ORDER);
	private boolean complete;

	/**
	 * The settings are the connection's; binding names needs none of them.
	 */
	public PartialMatchResolver(SchemaCatalog catalog, Schema metadata, Properties settings) {
		this.catalog = catalog;
		this.metadata = metadata;
	}

	public void resolve(MatchResult match, boolean throwIfUnresolved) throws SQLException {
		TableDefinition definition = metadata.load(catalog, match.getTableName());
		// complete starts true only when a definition loaded, so a missing definition leaves it
		// false even for a block that uses no names.
		complete = definition != null;
		for (String name : match.getNames()) {
			TableDefinition.Column column = definition == null ? null : definition.getColumn(name);
			if (column != null) resolved.put(name, column);
			else {
				complete = false;
				// The throw comes at the first unknown name, so names earlier in iteration order
				// are already bound in resolved.
				if (throwIfUnresolved) throw new SQLException("Unknown column " + name + " in table " + match.getTableName() + ".");
			}
		}
	}

	public Map<String, TableDefinition.Column> getResolved() { return resolved; }
	public boolean isResolved() { return complete; }
}
