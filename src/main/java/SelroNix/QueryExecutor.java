/*
 * Evaluates a parsed SELECT in memory. First it reads the base rows, either from the RowSource or
 * by running the derived table recursively. Then it filters them by WHERE, and either folds them
 * into one MIN/MAX row or sorts them. After that it applies LIMIT and finally projects the select
 * list. Every column reference is resolved by position through indexOf against the labels of the
 * current Result, so labels, types and row values must stay aligned index by index.
 */
package SelroNix;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Runs a SELECT over the rows of its table, or of its derived table: WHERE, MIN and MAX (one
 * row, NULL over no rows), ORDER BY, LIMIT and the select list.
 */
class QueryExecutor {
	/**
	 * Where the rows of a named table come from.
	 */
	interface RowSource {
		TableDefinition table(String name) throws SQLException;

		/**
		 * The table's rows, in the order of its columns. The WHERE conditions are given so that
		 * the source can fetch fewer rows; the executor applies them all the same.
		 */
		List<Object[]> rows(TableDefinition table, List<Condition> where) throws SQLException;
	}

	/**
	 * Rows with the labels and classes of their columns, and the alias they are read under.
	 */
	static class Result {
		/**
		 * The three lists run in parallel: labels.get(i), types.get(i) and row[i] all describe the
		 * same column.
		 */
		final List<String> labels = new ArrayList<String>();
		final List<Class<?>> types = new ArrayList<Class<?>>();
		final List<Object[]> rows = new ArrayList<Object[]>();
		String alias;
	}

	private final RowSource source;

	public QueryExecutor(RowSource source) { this.source = source; }

	public Result execute(SelectQuery query) throws SQLException {
		// WHERE is checked again here on every row, even though a table source may already have
		// used it to narrow the fetch.
		Result from = open(query);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : from.rows) {
			if (matches(from, query.getWhere(), row)) rows.add(row);
		}

		boolean aggregate = false;
		// A single MIN or MAX anywhere makes the whole query an aggregate; with no GROUP BY, every
		// other select item must then be a function too.
		for (SelectItem item : query.getColumns()) aggregate |= item instanceof FunctionCall;
		Result result = new Result();
		if (aggregate) {
			Object[] values = new Object[query.getColumns().size()];
			for (int i = 0; i < values.length; i++) {
				SelectItem item = query.getColumns().get(i);
				if (!(item instanceof FunctionCall)) {
					throw new SQLException("Column " + label(from, item) + " must be in MIN or MAX, as the query has no GROUP BY.");
				}
				// aggregate is called before label and typeOf, so a call without exactly one
				// argument fails with a clear SQLException before the get(0) below is reached.
				values[i] = aggregate(from, (FunctionCall) item, rows);
				result.labels.add(label(from, item));
				// The result column takes the class of the argument, so MIN over an Integer column
				// is reported as Integer.
				result.types.add(typeOf(from, (Expression) ((FunctionCall) item).getArguments().get(0)));
			}
			rows = new ArrayList<Object[]>();
			rows.add(values);
		}
		else {
			// Only non-aggregate rows are sorted; ORDER BY has no effect on the single aggregate
			// row.
			sort(from, query.getOrderBy(), rows);
		}
		if (query.getLimit() != null) {
			// The LIMIT text goes through BigDecimal, so a fractional value such as 2.7 is cut to
			// 2.
			int limit = new BigDecimal(query.getLimit().getText()).intValue();
			// LIMIT is applied after the sort and also to the aggregate row, so LIMIT 0 on a
			// MIN/MAX query returns no row at all.
			if (rows.size() > limit) rows = rows.subList(0, limit);
		}
		if (aggregate) {
			result.rows.addAll(rows);
			return result;
		}

		List<Expression> projection = new ArrayList<Expression>();
		for (SelectItem item : query.getColumns()) {
			// A bare * expands to every label of the source, in source order; qualified names are
			// not expanded this way.
			if (item instanceof ColumnRef && ((ColumnRef) item).getColumnName().equals("*")) {
				for (String label : from.labels) projection.add(new ColumnRef(label));
			}
			else projection.add(item);
		}
		for (Expression e : projection) {
			result.labels.add(label(from, e));
			result.types.add(typeOf(from, e));
		}
		for (Object[] row : rows) {
			Object[] values = new Object[projection.size()];
			// Each output value is read through evaluate, so a select item that is neither a
			// column nor a literal fails at this point.
			for (int i = 0; i < values.length; i++) values[i] = evaluate(from, projection.get(i), row);
			result.rows.add(values);
		}
		return result;
	}

	private Result open(SelectQuery query) throws SQLException {
		TableReference table = query.getTable();
		Result from;
		// A derived table is run in full, and its result labels and types become the columns that
		// this query can see.
		if (table.isSubquery()) from = execute(table.getSubquery());
		else {
			TableDefinition definition = source.table(table.getName());
			from = new Result();
			for (TableDefinition.Column column : definition.getColumns()) {
				from.labels.add(column.getName());
				from.types.add(column.getJavaClass());
			}
			// The WHERE list is passed only for the source to use as a hint; rows coming from a
			// derived table get no such hint.
			from.rows.addAll(source.rows(definition, query.getWhere()));
		}
		// The alias is set last, so that qualified references such as t.col can be checked against
		// it in indexOf.
		from.alias = table.getAlias();
		return from;
	}

	private int indexOf(Result from, ColumnRef column) throws SQLException {
		// An unqualified name is searched directly. A qualified one is searched only when its
		// qualifier names this source's alias, so with source alias t, the reference u.col fails
		// even when col exists.
		if (column.getTable() == null || NameUtil.namesEqual(column.getTable().getAlias(), from.alias)) {
			for (int i = 0; i < from.labels.size(); i++) {
				if (NameUtil.namesEqual(from.labels.get(i), column.getColumnName())) return i;
			}
		}
		// The error message repeats the qualifier only when the reference had one.
		String qualifier = column.getTable() == null ? "" : column.getTable().getAlias() + ".";
		throw new SQLException("Unknown column " + qualifier + column.getColumnName() + " in table " + from.alias + ".");
	}

	private Object evaluate(Result from, Expression e, Object[] row) throws SQLException {
		if (e instanceof Literal) return ((Literal) e).getValue();
		if (e instanceof ColumnRef) return row[indexOf(from, (ColumnRef) e)];
		throw new SQLException("Expected a column or a literal.");
	}

	private Class<?> typeOf(Result from, Expression e) throws SQLException {
		if (e instanceof ColumnRef) return from.types.get(indexOf(from, (ColumnRef) e));
		Object value = e instanceof Literal ? ((Literal) e).getValue() : null;
		// A NULL literal, or any other expression, is reported as String.
		return value == null ? String.class : value.getClass();
	}

	private String label(Result from, Expression e) throws SQLException {
		String alias = e instanceof SelectItem ? ((SelectItem) e).getAlias() : null;
		// An explicit alias wins over every other label. The parser always gives a function an
		// alias, so the FunctionCall branch below runs only for calls built some other way.
		if (alias != null) return alias;
		if (e instanceof ColumnRef) return from.labels.get(indexOf(from, (ColumnRef) e));
		if (e instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) e;
			return call.getName() + "(" + label(from, (Expression) call.getArguments().get(0)) + ")";
		}
		return ((Literal) e).getText();
	}

	/**
	 * Returns the smallest or largest non-null value of the argument across the filtered rows. For
	 * example, MAX over 3, null and 7 gives 7, and over no rows or only nulls it gives null.
	 */
	private Object aggregate(Result from, FunctionCall call, List<Object[]> rows) throws SQLException {
		boolean min = NameUtil.namesEqual(call.getName(), "MIN");
		if (!min && !NameUtil.namesEqual(call.getName(), "MAX")) throw new SQLException("Unknown function " + call.getName() + ".");
		if (call.getArguments().size() != 1) throw new SQLException(call.getName() + " takes one argument.");
		Expression argument = (Expression) call.getArguments().get(0);
		Object best = null;
		for (Object[] row : rows) {
			Object value = evaluate(from, argument, row);
			// Nulls are skipped entirely, and the first non-null value becomes the starting best.
			if (value != null && (best == null || (min ? compare(value, best) < 0 : compare(value, best) > 0))) best = value;
		}
		return best;
	}

	/**
	 * All conditions must hold, since they are joined only by AND.
	 */
	private boolean matches(Result from, List<Condition> where, Object[] row) throws SQLException {
		for (Condition condition : where) {
			int index = indexOf(from, condition.getColumn());
			Object value = row[index];
			// The literal is converted to the column's class before comparing, so '42' against an
			// Integer column compares as 42.
			Object literal = TableDefinition.convert(condition.getValue().getValue(), from.types.get(index));
			// A null on either side fails the row, so WHERE x = NULL never matches anything.
			if (value == null || literal == null) return false;
			int c = compare(value, literal);
			switch (condition.getOp()) {
				case "=": if (c != 0) return false; break;
				case "<": if (c >= 0) return false; break;
				case "<=": if (c > 0) return false; break;
				case ">": if (c <= 0) return false; break;
				case ">=": if (c < 0) return false; break;
				// The parser admits only <> and != beyond the five operators above, so the default
				// case means not-equal.
				default: if (c == 0) return false;
			}
		}
		return true;
	}

	/**
	 * Columns are resolved to indexes once, before sorting starts, so an unknown ORDER BY column
	 * fails before any comparison is made.
	 */
	private void sort(final Result from, List<OrderByItem> order, List<Object[]> rows) throws SQLException {
		final int[] indexes = new int[order.size()];
		for (int i = 0; i < indexes.length; i++) {
			Expression e = order.get(i).getExpression();
			if (!(e instanceof ColumnRef)) throw new SQLException("ORDER BY takes columns alone.");
			indexes[i] = indexOf(from, (ColumnRef) e);
		}
		rows.sort(new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				for (int i = 0; i < indexes.length; i++) {
					Object x = a[indexes[i]], y = b[indexes[i]];
					OrderByItem item = order.get(i);
					int c;
					if (x == null || y == null) {
						// Null placement ignores ASC and DESC. With nullsGoFirst true, a null x
						// gets -1 and sorts first; a non-null x against a null y gets 1 and sorts
						// after it.
						c = x == y ? 0 : (x == null) == item.nullsGoFirst() ? -1 : 1;
					}
					else {
						c = QueryExecutor.compare(x, y);
						if (item.getDirection() == SortDirection.Desc) c = -c;
					}
					// The first key that differs decides the order, and later keys only break
					// ties.
					if (c != 0) return c;
				}
				return 0;
			}
		});
	}

	/**
	 * Numbers of any class are compared by decimal value, so Integer 5 and BigDecimal 5.0 compare
	 * equal. Values of the same Comparable class use their own order. Anything else is compared by
	 * its toString text, so Boolean true against the String "true" gives 0.
	 */
	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}
}
