/*
 * Adds an optional alias to any expression that may appear in a select list.
 */
package SelroNix;

/**
 * An expression that can stand in a select list, with its alias.
 */
abstract class SelectItem extends Expression {
	private String alias;

	public String getAlias() { return alias; }
	public void setAlias(String value) { alias = value; }
}
