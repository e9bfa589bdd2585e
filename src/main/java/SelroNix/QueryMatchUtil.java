/*
 * Copies the columns that a resolver bound by name into a match's bindings.
 */
package SelroNix;

import java.util.Map;

class QueryMatchUtil {
	/**
	 * Puts the names a resolver bound into the match.
	 */
	public static void merge(MatchResult match, Map<String, TableDefinition.Column> resolved) {
		match.getBindings().putAll(resolved);
	}
}
