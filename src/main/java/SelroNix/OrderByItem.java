/*
 * Describes one ORDER BY key and decides where NULLs go for it.
 */
package SelroNix;

/**
 * One ORDER BY item. Without nullsLast or nullsFirst, NULLs sort as the smallest values: first
 * when ascending, last when descending.
 */
class OrderByItem {
	private final Expression expression;
	private final SortDirection direction;
	private final boolean nullsLast;
	private final boolean nullsFirst;

	public OrderByItem(Expression expression, SortDirection direction, boolean nullsLast, boolean nullsFirst) {
		this.expression = expression;
		this.direction = direction;
		this.nullsLast = nullsLast;
		this.nullsFirst = nullsFirst;
	}

	public Expression getExpression() { return expression; }
	public SortDirection getDirection() { return direction; }

	public boolean nullsGoFirst() {
		// An explicit flag wins, with nullsFirst taking precedence when both are set; otherwise
		// Desc gives false, placing NULLs last.
		if (nullsFirst || nullsLast) return nullsFirst;
		return direction == SortDirection.Asc;
	}
}
