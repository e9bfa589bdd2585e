package SelroNix;

/**
 * A condition "column op literal" of a WHERE clause, or with op "=" an assignment of SET or of
 * INSERT's column and value lists.
 */
class Condition {
	private final ColumnRef column;
	private final String op;
	private final Literal value;

	public Condition(ColumnRef column, String op, Literal value) {
		this.column = column;
		this.op = op;
		this.value = value;
	}

	public ColumnRef getColumn() { return column; }
	public String getOp() { return op; }
	public Literal getValue() { return value; }
}
