/*
 * Caches table definitions by name and registers the built-in functions MIN and MAX. load reads a
 * table's script from the catalog the first time the table is asked for and keeps the result;
 * getTable only looks in what has been loaded. Both maps ignore case, so "Orders" and "orders"
 * share one entry.
 */
package SelroNix;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A connection's metadata: the table definitions read from the catalog so far, and the
 * functions MIN and MAX.
 */
class Schema {
	private final Map<String, TableDefinition> tables = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, FunctionDefinition> functions = new TreeMap<String, FunctionDefinition>(String.CASE_INSENSITIVE_ORDER);

	public Schema() {
		functions.put("MIN", new FunctionDefinition("MIN"));
		functions.put("MAX", new FunctionDefinition("MAX"));
	}

	/**
	 * The functions map is written only in the constructor and is not locked here.
	 */
	public FunctionDefinition getFunction(String name) { return functions.get(name); }

	/**
	 * The loaded definition of a table, or null.
	 */
	public synchronized TableDefinition getTable(String name) { return tables.get(name); }

	/**
	 * The definition of a table, read from its script in the catalog the first time; null when
	 * the catalog has no such table.
	 */
	public synchronized TableDefinition load(SchemaCatalog catalog, String name) throws SQLException {
		// Checking and storing happen under one lock, so two threads asking for the same table do
		// not both parse its script.
		TableDefinition definition = tables.get(name);
		// The script is looked up under the table name plus ".rsd". A missing table is not cached,
		// so a later call asks the catalog again.
		if (definition == null && catalog.hasSchema(name + ".rsd")) {
			definition = new TableDefinition(catalog.getSchema(name + ".rsd"));
			tables.put(name, definition);
		}
		return definition;
	}
}
