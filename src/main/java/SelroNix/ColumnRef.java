package SelroNix;

/**
 * A column, optionally qualified by the table it is read from. The name "*" stands for every
 * column.
 */
class ColumnRef extends SelectItem {
	private final TableReference table;
	private final String columnName;

	public ColumnRef(String columnName) { this(null, columnName, null); }

	public ColumnRef(TableReference table, String columnName) { this(table, columnName, null); }

	public ColumnRef(TableReference table, String columnName, String alias) {
		this.table = table;
		this.columnName = columnName;
		setAlias(alias);
	}

	public TableReference getTable() { return table; }
	public String getColumnName() { return columnName; }
}
