package SelroNix;

/**
 * A node of a parsed query that gives a value.
 */
abstract class Expression implements Cloneable {
	@Override
	public Expression clone() {
		try {
			return (Expression) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
