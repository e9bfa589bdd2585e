/*
 * Tests the SQL parser, the in-memory QueryExecutor and the MIN/MAX rewrite against the
 * AdditionalRates table of the Paylocity catalog. Rows come from a shared list filled through
 * addRate, and the row source returns that list whole whatever the WHERE conditions, so filtering,
 * sorting and limits are all done by the executor. plan parses SQL into a QueryBlockPlan, and
 * rewrite passes it to MinMaxOrderRewriter, which either returns a result and puts a new query
 * into the plan or returns null and leaves the plan unchanged.
 */
package SelroNix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class QueryPlanTest {
	final SchemaCatalog catalog;
	final Schema schema = new Schema();
	final List<Object[]> rows = new ArrayList<Object[]>();
	/**
	 * The row source reads catalog only when called, so it does not matter that catalog is
	 * assigned in the constructor after this initializer has run.
	 */
	final QueryExecutor executor = new QueryExecutor(new QueryExecutor.RowSource() {
		public TableDefinition table(String name) throws SQLException {
			return schema.load(catalog, name);
		}

		public List<Object[]> rows(TableDefinition table, List<Condition> where) {
			return rows;
		}
	});

	QueryPlanTest() throws Exception {
		catalog = SchemaCatalog.forPaylocity();
	}

	void addRate(String code, String rate, String effectiveDate) throws SQLException {
		// Each row is sized to the table's column count, with the three given columns set by index
		// and every other column left null.
		TableDefinition table = schema.load(catalog, "AdditionalRates");
		Object[] row = new Object[table.getColumns().size()];
		row[table.indexOf("RateCode")] = code;
		row[table.indexOf("Rate")] = rate == null ? null : new BigDecimal(rate);
		row[table.indexOf("EffectiveDate")] = effectiveDate == null ? null : Date.valueOf(effectiveDate);
		rows.add(row);
	}

	QueryBlockPlan plan(String sql) throws SQLException {
		return new QueryBlockPlan(new QueryBlock(SqlParser.parse(sql, catalog)));
	}

	PlanResult rewrite(QueryBlockPlan plan) throws Exception {
		return new MinMaxOrderRewriter(plan, schema).evaluatePlan(new PlanEnvironment(schema, new Properties()), plan, true);
	}

	List<List<Object>> run(QueryExpression query) throws SQLException {
		List<List<Object>> result = new ArrayList<List<Object>>();
		for (Object[] row : executor.execute((SelectQuery) query).rows) result.add(Arrays.asList(row));
		return result;
	}

	@Test
	void minAndMaxRunAsAnOrderedOneRowDerivedTable() throws Exception {
		for (String function : new String[] { "MIN", "MAX" }) {
			QueryBlockPlan plan = plan("SELECT " + function + "(Rate) x, " + function + "(Rate) y FROM AdditionalRates");
			QueryExpression written = plan.getQuery();
			PlanResult result = rewrite(plan);
			assertNotNull(result);
			// The rewrite works in place: the returned query is the one the plan now holds.
			assertSame(result.getQuery(), plan.getQuery());

			SelectQuery outer = (SelectQuery) plan.getQuery();
			assertTrue(outer.getTable().isSubquery());
			assertEquals("AdditionalRates", outer.getTable().getAlias());
			FunctionCall first = (FunctionCall) outer.getColumns().get(0);
			assertEquals(function, first.getName());
			assertEquals("x", ((ColumnRef) first.getArguments().get(0)).getColumnName());
			SelectQuery inner = outer.getTable().getSubquery();
			assertEquals("y", inner.getColumns().get(1).getAlias());
			// The new query is an outer aggregate over the inner column x, read from a derived
			// table that keeps the source's alias and returns at most one row; the inner select
			// keeps both aliases.
			assertEquals("1", inner.getLimit().getText());
			OrderByItem order = inner.getOrderBy().get(0);
			assertEquals(function.equals("MIN") ? SortDirection.Asc : SortDirection.Desc, order.getDirection());
			// MIN sorts ascending and MAX descending, with nulls not first, so the single row kept
			// holds a non-null rate whenever one exists.
			assertFalse(order.nullsGoFirst());
			// The query the plan held before is left untouched: no limit or order added and the
			// aggregate still in place.
			assertNull(((SelectQuery) written).getLimit());
			assertTrue(((SelectQuery) written).getOrderBy().isEmpty());
			assertTrue(written.getColumns().get(0) instanceof FunctionCall);
			assertEquals("Rate", ((ColumnRef) order.getExpression()).getColumnName());

			rows.clear();
			// With no rows both forms give one row of two nulls.
			assertEquals(Arrays.asList(Arrays.asList(null, null)), run(outer));
			assertEquals(run(written), run(outer));
			addRate("A", null, null);
			addRate("B", "45.50", null);
			addRate("C", "12.25", null);
			addRate("D", null, null);
			assertEquals(run(written), run(outer));
			// Worked: rates null, 45.50, 12.25, null give 12.25 for MIN and 45.50 for MAX, the
			// same as running the original query.
			assertEquals(new BigDecimal(function.equals("MIN") ? "12.25" : "45.50"), run(outer).get(0).get(0));
		}
	}

	@Test
	void rewriteDeclinesWhatItCannotServe() throws Exception {
		// Each query breaks one condition the rewrite needs: one function kind, one column, no
		// LIMIT already, a column as argument, only aggregates selected, a known column and a
		// known table.
		for (String sql : new String[] {
				"SELECT MIN(Rate), MAX(Rate) FROM AdditionalRates",
				"SELECT MIN(Rate), MIN(RateCode) FROM AdditionalRates",
				"SELECT MIN(Rate) FROM AdditionalRates LIMIT 5",
				"SELECT MIN(1) FROM AdditionalRates",
				"SELECT MIN(Rate), RateCode FROM AdditionalRates",
				"SELECT MIN(Nope) FROM AdditionalRates",
				"SELECT MIN(Rate) FROM Nope" }) {
			QueryBlockPlan plan = plan(sql);
			QueryExpression written = plan.getQuery();
			assertNull(rewrite(plan), sql);
			assertSame(written, plan.getQuery(), sql);
		}
	}

	@Test
	void firstQueryOnATableResolvesItsPartialMatch() throws Exception {
		PlanEnvironment env = new PlanEnvironment(schema, new Properties());
		QueryBlockPlan plan = plan("SELECT MIN(Rate) FROM AdditionalRates WHERE EmployeeId = '1'");
		// Before the table is loaded the match can only be Partial, and the schema holds no
		// AdditionalRates entry.
		assertEquals(MatchResult.Kind.Partial, env.match(plan.getQueryBlock()).getKind());
		assertNull(schema.getTable("AdditionalRates"));
		assertNotNull(rewrite(plan));
		// The rewrite loads the table, after which the schema returns it by its lower-case name.
		assertNotNull(schema.getTable("additionalrates"));
		MatchResult again = env.match(plan("SELECT MIN(rate) FROM AdditionalRates").getQueryBlock());
		assertEquals(MatchResult.Kind.Full, again.getKind());
		// Once loaded, a query naming only known columns matches Full; bindings are keyed by the
		// upper-cased name and hold the column as declared, Rate.
		assertEquals("Rate", again.getBindings().get("RATE").getName());
		assertEquals(MatchResult.Kind.Partial, env.match(plan("SELECT Nope FROM AdditionalRates").getQueryBlock()).getKind());
		assertEquals(MatchResult.Kind.None, env.match(plan("SELECT * FROM Nope").getQueryBlock()).getKind());
	}

	@Test
	void parseErrorsNameWhatTheyMet() {
		// Positions count characters from 1: in "SELECT FROM Employees" the F sits at 8, and the
		// end of a 29-character statement is reported at 30.
		String[][] cases = {
				{ "SELECT FROM Employees", "Expected a name but found 'FROM' at position 8." },
				{ "SELECT * FROM Employees WHERE EmployeeId ~ 1", "Unexpected character '~' at position 42." },
				{ "SELECT * FROM Employees WHERE EmployeeId = 'x", "Unterminated string starting at position 44." },
				{ "DROP TABLE Employees", "Expected SELECT, INSERT, UPDATE or DELETE but found 'DROP' at position 1." },
				{ "SELECT * FROM Employees LIMIT", "Expected a number but found the end of the SQL at position 30." },
				{ "SELECT * FROM Employees WHERE EmployeeId LIKE 'x'", "Expected a comparison operator but found 'LIKE' at position 42." },
				{ "UPDATE Employees SET StatusCode = 'A' 'B'", "Expected the end of the statement but found ''B'' at position 39." } };
		for (String[] c : cases) {
			SQLException e = assertThrows(SQLException.class, () -> SqlParser.parse(c[0], catalog), c[0]);
			assertEquals(c[1], e.getMessage());
		}
	}

	@Test
	void parsesNamesLiteralsAndAliases() throws Exception {
		// Bracketed names lose their brackets, an unaliased expression takes its source text as
		// written as its alias, a doubled quote stands for one, -1.5 becomes a BigDecimal, and a
		// trailing semicolon is accepted.
		SqlStatement statement = SqlParser.parse("SELECT [Rate] AS r, a.RateCode, min( Rate ) FROM [AdditionalRates] a "
				+ "WHERE RateCode = 'it''s' AND Rate >= -1.5 ORDER BY Rate DESC NULLS FIRST LIMIT 3;", catalog);
		SelectQuery query = (SelectQuery) statement.getQueryExpression();
		assertEquals("r", query.getColumns().get(0).getAlias());
		assertEquals("a", ((ColumnRef) query.getColumns().get(1)).getTable().getAlias());
		assertEquals("min( Rate )", query.getColumns().get(2).getAlias());
		assertEquals("AdditionalRates", query.getTable().getName());
		assertEquals("it's", query.getWhere().get(0).getValue().getText());
		assertEquals(new BigDecimal("-1.5"), query.getWhere().get(1).getValue().getValue());
		assertTrue(query.getOrderBy().get(0).nullsGoFirst());

		// INSERT pairs the listed columns with the values in order, so the second assignment holds
		// the NULL literal.
		SqlStatement insert = SqlParser.parse("INSERT INTO AdditionalRates (EmployeeId, Rate) VALUES ('7', NULL)", catalog);
		assertEquals("INSERT", insert.getKind());
		assertEquals(LiteralType.NULL, insert.getAssignments().get(1).getValue().getType());
		SqlStatement delete = SqlParser.parse("delete from Earnings where EmployeeId = '7'", catalog);
		assertEquals("Earnings", delete.getTableName());
		assertEquals(1, delete.getWhere().size());
	}

	@Test
	void executorFiltersSortsAndLimits() throws Exception {
		addRate("A", "30", "2024-03-01");
		addRate("B", null, "2023-01-01");
		addRate("C", "10.5", null);
		addRate("D", "20", "2024-01-01");
		SqlStatement statement = SqlParser.parse("SELECT RateCode FROM AdditionalRates ORDER BY Rate", catalog);
		// Worked with rates 30, null, 10.5 and 20: ascending order puts the null first, DESC puts
		// it last, and NULLS LAST moves it to the end of the ascending order.
		assertEquals(Arrays.asList("B", "C", "D", "A"), codes(statement));
		assertEquals(Arrays.asList("A", "D", "C", "B"), codes(SqlParser.parse("SELECT RateCode FROM AdditionalRates ORDER BY Rate DESC", catalog)));
		assertEquals(Arrays.asList("C", "D", "A", "B"), codes(SqlParser.parse("SELECT RateCode FROM AdditionalRates ORDER BY Rate NULLS LAST", catalog)));
		// Rate > 15 drops the null and 10.5, leaving A and D; sorted by code descending that is D,
		// A.
		assertEquals(Arrays.asList("D", "A"), codes(SqlParser.parse("SELECT RateCode FROM AdditionalRates WHERE Rate > 15 ORDER BY RateCode DESC LIMIT 2", catalog)));
		// The string is compared with the date column as a date, so the null date and 2023-01-01
		// are both left out.
		assertEquals(Arrays.asList("A"), codes(SqlParser.parse("SELECT RateCode FROM AdditionalRates WHERE EffectiveDate >= '2024-02-01'", catalog)));
		assertEquals(Arrays.asList("A", "C", "D"), codes(SqlParser.parse("SELECT RateCode FROM AdditionalRates WHERE RateCode <> 'B'", catalog)));

		QueryExecutor.Result all = executor.execute((SelectQuery) SqlParser.parse("SELECT *, t.Rate FROM AdditionalRates t", catalog).getQueryExpression());
		// The star expands to the table's 14 columns and t.Rate adds a fifteenth, labelled by its
		// column name and typed BigDecimal.
		assertEquals(15, all.labels.size());
		assertEquals("Rate", all.labels.get(14));
		assertEquals(BigDecimal.class, all.types.get(14));

		for (String[] c : new String[][] {
				{ "SELECT Nope FROM AdditionalRates", "Unknown column Nope in table AdditionalRates." },
				{ "SELECT x.Rate FROM AdditionalRates", "Unknown column x.Rate in table AdditionalRates." },
				{ "SELECT MIN(Rate), RateCode FROM AdditionalRates", "Column RateCode must be in MIN or MAX, as the query has no GROUP BY." },
				{ "SELECT SUM(Rate) FROM AdditionalRates", "Unknown function SUM." },
				{ "SELECT RateCode FROM AdditionalRates WHERE Rate = 'abc'", "Cannot convert 'abc' to BigDecimal." } }) {
			SQLException e = assertThrows(SQLException.class, () -> codes(SqlParser.parse(c[0], catalog)), c[0]);
			assertEquals(c[1], e.getMessage());
		}
	}

	List<Object> codes(SqlStatement statement) throws SQLException {
		List<Object> codes = new ArrayList<Object>();
		for (List<Object> row : run(statement.getQueryExpression())) codes.add(row.get(0));
		return codes;
	}
}
