/*
 * Describes one source in a FROM clause: either a named table or a derived table built from a
 * SelectQuery, each with an optional alias that getAlias reports.
 */
package SelroNix;

/**
 * A table in FROM: a named table, or a derived table given by a query, with its alias.
 */
class TableReference implements Cloneable {
	/**
	 * Each constructor sets one of name and subquery and leaves the other null, which is what
	 * isSubquery relies on; a derived table built without an alias makes getAlias return null.
	 */
	private final String name;
	private final SelectQuery subquery;
	private final String alias;

	public TableReference(String name, String alias) {
		this.name = name;
		this.subquery = null;
		this.alias = alias;
	}

	public TableReference(SelectQuery subquery, String alias) {
		this.name = null;
		this.subquery = subquery;
		this.alias = alias;
	}

	public String getName() { return name; }
	public SelectQuery getSubquery() { return subquery; }

	/**
	 * The alias, else the table's name.
	 */
	public String getAlias() { return alias != null ? alias : name; }

	public boolean isSubquery() { return subquery != null; }

	// the SQL this driver takes has no joins, table functions or unions in FROM
	public boolean isJoin() { return false; }
	public boolean isFunction() { return false; }
	public boolean isUnion() { return false; }

	@Override
	public TableReference clone() {
		try {
			// Object.clone copies the fields shallowly, so a clone shares the same SelectQuery;
			// the class implements Cloneable, so the catch never runs.
			return (TableReference) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
