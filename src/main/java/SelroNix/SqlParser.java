/*
 * Reads one SQL statement with a hand-written recursive-descent parser. The constructor first
 * splits the whole text into tokens and ends the list with an END token. The parse methods then
 * move pos forward through the tokens, using peek, accept and expect, and build an SqlStatement
 * with its SelectQuery or its assignments. Every syntax error goes through unexpected, which
 * reports the current token's text and its 1-based position. That is why pos must rest on the
 * offending token whenever an error is thrown.
 */
package SelroNix;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses the SQL the driver takes: SELECT with WHERE, ORDER BY and LIMIT over one table, MIN and
 * MAX; INSERT, UPDATE and DELETE of one table. Names are plain or in brackets.
 */
class SqlParser {
	/**
	 * Unbracketed words in this set cannot be names or bare aliases; a bracket such as [Order]
	 * lifts the ban. FIRST and LAST are missing from the set, so they remain usable as names.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"SELECT", "FROM", "WHERE", "AND", "ORDER", "BY", "ASC", "DESC", "NULLS", "LIMIT", "AS",
			"INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "NULL"));

	private static final int NAME = 0, STRING = 1, NUMBER = 2, SYMBOL = 3, END = 4;

	private static class Token {
		final int kind;
		final String text;
		/**
		 * Character offsets into sql, with end exclusive; error messages and function aliases cut
		 * the original text using them.
		 */
		final int start, end;
		/**
		 * True only for bracketed names, which are never treated as keywords.
		 */
		final boolean quoted;

		Token(int kind, String text, int start, int end, boolean quoted) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
			this.quoted = quoted;
		}
	}

	private final String sql;
	private final List<Token> tokens = new ArrayList<Token>();
	/**
	 * Index of the next unread token. The END token is always last, so peek never runs past the
	 * list.
	 */
	private int pos;

	private SqlParser(String sql) throws SQLException {
		this.sql = sql;
		tokenize();
	}

	public static SqlStatement parse(String sql, SchemaCatalog catalog) throws SQLException {
		SqlParser parser = new SqlParser(sql);
		SqlStatement statement = parser.statement(catalog);
		// A single trailing semicolon is allowed; any other token after the statement is an error.
		parser.accept(";");
		if (parser.peek().kind != END) throw parser.unexpected("the end of the statement");
		return statement;
	}

	private SqlStatement statement(SchemaCatalog catalog) throws SQLException {
		if (acceptKeyword("SELECT")) {
			SqlStatement statement = new SqlStatement("SELECT", catalog);
			statement.setQueryExpression(select(statement));
			return statement;
		}
		if (acceptKeyword("INSERT")) {
			SqlStatement statement = new SqlStatement("INSERT", catalog);
			expectKeyword("INTO");
			statement.setTableName(name());
			List<String> columns = new ArrayList<String>();
			expect("(");
			do columns.add(name()); while (accept(","));
			expect(")");
			expectKeyword("VALUES");
			expect("(");
			// One literal is read for each named column, so a count mismatch fails. For example,
			// with columns (a, b) and VALUES (1), the parser expects ',' but finds ')'.
			for (int i = 0; i < columns.size(); i++) {
				if (i > 0) expect(",");
				// Each INSERT value is stored as a column = literal condition.
				statement.getAssignments().add(new Condition(new ColumnRef(columns.get(i)), "=", literal()));
			}
			expect(")");
			return statement;
		}
		if (acceptKeyword("UPDATE")) {
			SqlStatement statement = new SqlStatement("UPDATE", catalog);
			statement.setTableName(name());
			expectKeyword("SET");
			do {
				ColumnRef column = new ColumnRef(name());
				expect("=");
				statement.getAssignments().add(new Condition(column, "=", literal()));
			} while (accept(","));
			where(statement.getWhere());
			return statement;
		}
		if (acceptKeyword("DELETE")) {
			SqlStatement statement = new SqlStatement("DELETE", catalog);
			expectKeyword("FROM");
			statement.setTableName(name());
			where(statement.getWhere());
			return statement;
		}
		throw unexpected("SELECT, INSERT, UPDATE or DELETE");
	}

	private SelectQuery select(SqlStatement statement) throws SQLException {
		SelectQuery query = new SelectQuery(statement);
		NodeList<SelectItem> items = new NodeList<SelectItem>();
		do items.add(selectItem()); while (accept(","));
		query.setColumns(items);
		expectKeyword("FROM");
		query.setTable(new TableReference(name(), alias()));
		where(query.getWhere());
		if (acceptKeyword("ORDER")) {
			expectKeyword("BY");
			NodeList<OrderByItem> order = new NodeList<OrderByItem>();
			do {
				ColumnRef column = columnRef();
				// DESC is tested first; when it is absent, an ASC keyword is optional and the
				// direction stays ascending.
				SortDirection direction = acceptKeyword("DESC") ? SortDirection.Desc : SortDirection.Asc;
				if (direction == SortDirection.Asc) acceptKeyword("ASC");
				boolean nullsFirst = false, nullsLast = false;
				if (acceptKeyword("NULLS")) {
					if (acceptKeyword("FIRST")) nullsFirst = true;
					else {
						expectKeyword("LAST");
						nullsLast = true;
					}
				}
				order.add(new OrderByItem(column, direction, nullsLast, nullsFirst));
			} while (accept(","));
			query.setOrderBy(order);
		}
		if (acceptKeyword("LIMIT")) {
			// LIMIT takes only a numeric token, so a name or a string after it fails here.
			if (peek().kind != NUMBER) throw unexpected("a number");
			query.setLimit(new Literal(LiteralType.NUMBER, next().text));
		}
		return query;
	}

	private SelectItem selectItem() throws SQLException {
		// A bare * becomes a column named *, which the executor expands into every source column.
		if (accept("*")) return new ColumnRef("*");
		Token start = peek();
		// An unquoted name directly followed by ( is a function call. Looking one token ahead is
		// safe here, because start is a NAME, so the END token still lies after it.
		if (start.kind == NAME && !start.quoted && tokens.get(pos + 1).text.equals("(")) {
			String function = name();
			expect("(");
			NodeList<Expression> arguments = new NodeList<Expression>();
			// The arguments are skipped only when the next token is the ) symbol, so MIN() parses
			// with no arguments, while a bracketed name [)] still counts as an argument.
			if (!peek().text.equals(")") || peek().kind != SYMBOL) {
				// An argument is a column unless it is the NULL keyword or a string or number.
				do arguments.add(peek().kind == NAME && !isKeyword(peek(), "NULL") ? columnRef() : literal()); while (accept(","));
			}
			Token close = expect(")");
			FunctionCall call = new FunctionCall(function, arguments);
			String alias = alias();
			// Without an alias, the label is the call exactly as written; for example "min( price
			// )" keeps its case and spacing.
			call.setAlias(alias != null ? alias : sql.substring(start.start, close.end));
			return call;
		}
		if (start.kind == NAME) {
			ColumnRef column = columnRef();
			return new ColumnRef(column.getTable(), column.getColumnName(), alias());
		}
		throw unexpected("a column, MIN or MAX");
	}

	private ColumnRef columnRef() throws SQLException {
		String first = name();
		// Only one level of qualification is read, as in t.col, and the qualifier is kept as a
		// table reference with no alias.
		if (accept(".")) return new ColumnRef(new TableReference(first, null), name());
		return new ColumnRef(first);
	}

	private String alias() throws SQLException {
		// After AS, any name is accepted, even a bracketed keyword.
		if (acceptKeyword("AS")) return name();
		Token t = peek();
		// Without AS, only a bracketed name or a non-keyword word counts as an alias, so in
		// "SELECT a FROM t" the word FROM is not taken as an alias of a.
		if (t.kind == NAME && (t.quoted || !KEYWORDS.contains(t.text.toUpperCase(Locale.ROOT)))) return next().text;
		return null;
	}

	private void where(NodeList<Condition> conditions) throws SQLException {
		if (!acceptKeyword("WHERE")) return;
		do {
			ColumnRef column = columnRef();
			Token op = next();
			// Comparisons always take a column on the left and a literal on the right; conditions
			// are joined only by AND.
			if (op.kind != SYMBOL || !Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=").contains(op.text)) {
				// Steps back so that the error reports the operator token rather than the literal
				// after it.
				pos--;
				throw unexpected("a comparison operator");
			}
			conditions.add(new Condition(column, op.text, literal()));
		} while (acceptKeyword("AND"));
	}

	private Literal literal() throws SQLException {
		Token t = peek();
		if (t.kind == STRING) return new Literal(LiteralType.STRING, next().text);
		if (t.kind == NUMBER) return new Literal(LiteralType.NUMBER, next().text);
		// NULL becomes a literal with no text.
		if (acceptKeyword("NULL")) return new Literal(LiteralType.NULL, null);
		throw unexpected("a literal");
	}

	private String name() throws SQLException {
		Token t = peek();
		// An unbracketed keyword is rejected as a name. For example, SELECT FROM t fails with
		// "Expected a column", while SELECT [FROM] FROM t is accepted.
		if (t.kind != NAME || (!t.quoted && KEYWORDS.contains(t.text.toUpperCase(Locale.ROOT)))) throw unexpected("a name");
		return next().text;
	}

	private Token peek() { return tokens.get(pos); }

	private Token next() { return tokens.get(pos++); }

	private boolean isKeyword(Token t, String keyword) {
		return t.kind == NAME && !t.quoted && t.text.equalsIgnoreCase(keyword);
	}

	private boolean acceptKeyword(String keyword) {
		if (!isKeyword(peek(), keyword)) return false;
		pos++;
		return true;
	}

	private void expectKeyword(String keyword) throws SQLException {
		if (!acceptKeyword(keyword)) throw unexpected(keyword);
	}

	private boolean accept(String symbol) {
		if (peek().kind != SYMBOL || !peek().text.equals(symbol)) return false;
		pos++;
		return true;
	}

	private Token expect(String symbol) throws SQLException {
		if (!accept(symbol)) throw unexpected("'" + symbol + "'");
		// Returns the token just consumed, so callers can read its end offset.
		return tokens.get(pos - 1);
	}

	private SQLException unexpected(String expected) {
		Token t = peek();
		// The found text is cut from the SQL, so a string shows with its quotes and a bracketed
		// name with its brackets.
		String found = t.kind == END ? "the end of the SQL" : "'" + sql.substring(t.start, t.end) + "'";
		return new SQLException("Expected " + expected + " but found " + found + " at position " + (t.start + 1) + ".");
	}

	/**
	 * Scans the SQL once from left to right. Each branch leaves i just past the token it added,
	 * and whitespace only moves i forward.
	 */
	private void tokenize() throws SQLException {
		int i = 0, n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			}
			else if (c == '\'') {
				StringBuilder text = new StringBuilder();
				while (true) {
					// Reaching the end of the text before a closing quote is an error that reports
					// where the string began.
					if (++i >= n) throw new SQLException("Unterminated string starting at position " + (start + 1) + ".");
					if (sql.charAt(i) == '\'') {
						// A doubled quote stands for one quote inside the string, so 'it''s'
						// becomes it's.
						if (i + 1 < n && sql.charAt(i + 1) == '\'') i++;
						else break;
					}
					text.append(sql.charAt(i));
				}
				// The end offset lies just past the closing quote.
				tokens.add(new Token(STRING, text.toString(), start, ++i, false));
			}
			else if (c == '[') {
				// A bracketed name ends at the first ], and the name itself is the text between
				// the brackets.
				int close = sql.indexOf(']', i);
				if (close < 0) throw new SQLException("Unterminated name starting at position " + (start + 1) + ".");
				tokens.add(new Token(NAME, sql.substring(i + 1, close), start, close + 1, true));
				i = close + 1;
			}
			else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
				// Allows a leading minus when a digit follows, and at most one decimal point. For
				// example, 1.2.3 splits into the number 1.2, the symbol . and the number 3.
				boolean point = false;
				i++;
				while (i < n && (Character.isDigit(sql.charAt(i)) || (sql.charAt(i) == '.' && !point))) point |= sql.charAt(i++) == '.';
				tokens.add(new Token(NUMBER, sql.substring(start, i), start, i, false));
			}
			else if (Character.isLetter(c) || c == '_') {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '#' || sql.charAt(i) == '$')) i++;
				// A name starts with a letter or underscore and may go on with letters, digits, _,
				// # and $.
				tokens.add(new Token(NAME, sql.substring(start, i), start, i, false));
			}
			else {
				String two = i + 1 < n ? sql.substring(i, i + 2) : "";
				// The two-character operators are matched before any single character, so <= is
				// never split into < and =.
				String symbol = two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") ? two : String.valueOf(c);
				// Any other single character outside this set, such as ! on its own, is rejected.
				if (symbol.length() == 1 && "(),.*=<>;".indexOf(c) < 0) {
					throw new SQLException("Unexpected character '" + c + "' at position " + (start + 1) + ".");
				}
				i += symbol.length();
				tokens.add(new Token(SYMBOL, symbol, start, i, false));
			}
		}
		// The END token sits at offset n, so an error at the end of the text reports position n +
		// 1.
		tokens.add(new Token(END, "", n, n, false));
	}
}
