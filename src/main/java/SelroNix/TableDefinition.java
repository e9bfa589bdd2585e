/*
 * Loads a table definition from its XML script. The constructor finds the root's info element and
 * builds one Column for each attr element inside it. getOption then reads the info element's
 * other: attributes on demand. The static helpers map column classes to JDBC type codes and
 * convert response values and literals to those classes, which the query executor uses when it
 * compares values.
 */
package SelroNix;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A table as its script defines it: the paths and methods of its operations, where its rows
 * stand in a response, and its columns.
 */
class TableDefinition {
	/**
	 * A column: its type, and where its value stands in a row object (internalname), in a
	 * request body (cud), or that it carries JSON text (aggregate) or a placeholder's value
	 * (mirror).
	 */
	static class Column {
		private final String name, type, internalName, cud, aggregate;
		private final boolean mirror;

		Column(Element attr) {
			name = attr.getAttribute("name");
			// getAttribute gives an empty string for an absent attribute, so every field here is
			// non-null. The type is lower-cased, so "Int" and "int" map to the same class.
			type = attr.getAttribute("xs:type").toLowerCase();
			internalName = attr.getAttribute("other:internalname");
			cud = attr.getAttribute("other:cud");
			aggregate = attr.getAttribute("other:aggregate");
			// Only the text "true", in any case, marks a mirror column.
			mirror = attr.getAttribute("other:mirror").equalsIgnoreCase("true");
		}

		public String getName() { return name; }
		public String getInternalName() { return internalName; }
		public String getCud() { return cud; }
		public String getAggregate() { return aggregate; }
		public boolean isMirror() { return mirror; }

		public Class<?> getJavaClass() {
			switch (type) {
				case "int": case "integer": return Integer.class;
				case "decimal": return BigDecimal.class;
				case "double": return Double.class;
				case "bool": case "boolean": return Boolean.class;
				case "date": return Date.class;
				// An unknown or missing type is treated as text.
				default: return String.class;
			}
		}
	}

	private final String name;
	/**
	 * The script's info element is kept for later getOption reads.
	 */
	private final Element info;
	private final List<Column> columns = new ArrayList<Column>();

	/**
	 * Reads a script. The parser is not namespace-aware: some scripts use undeclared prefixes.
	 */
	public TableDefinition(String script) throws SQLException {
		try {
			// Because the parser is not namespace-aware, element names keep their prefixes, which
			// is why the info element is matched by its suffix below.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			Element found = null;
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength() && found == null; i++) {
				Node child = children.item(i);
				// Only direct children of the root are searched, and the first one ending in
				// ":info" is used.
				if (child instanceof Element && child.getNodeName().endsWith(":info")) found = (Element) child;
			}
			if (found == null) throw new SQLException("The script has no info element.");
			info = found;
			name = info.getAttribute("title");
			// Collects every attr element nested under info, in document order; that order becomes
			// the column order of each row.
			NodeList attrs = info.getElementsByTagName("attr");
			for (int i = 0; i < attrs.getLength(); i++) columns.add(new Column((Element) attrs.item(i)));
		}
		catch (SQLException e) {
			// The no-info error is rethrown as it is, so the general catch below does not wrap it
			// a second time.
			throw e;
		}
		catch (Exception e) {
			throw new SQLException("Cannot read a table script: " + e.getMessage(), e);
		}
	}

	public String getName() { return name; }
	public List<Column> getColumns() { return columns; }

	/**
	 * An attribute of the script's info element, such as "select", "relativexpath" or
	 * "insertmethod"; "" when the script has none.
	 */
	public String getOption(String option) { return info.getAttribute("other:" + option); }

	public Column getColumn(String columnName) {
		for (Column column : columns) {
			if (NameUtil.namesEqual(column.getName(), columnName)) return column;
		}
		return null;
	}

	public int indexOf(String columnName) {
		// Gives -1 for an unknown column, because getColumn returns null and the list never holds
		// null.
		return columns.indexOf(getColumn(columnName));
	}

	/**
	 * The java.sql.Types code of a column class.
	 */
	public static int sqlType(Class<?> type) {
		if (type == Integer.class) return Types.INTEGER;
		if (type == BigDecimal.class) return Types.DECIMAL;
		if (type == Double.class) return Types.DOUBLE;
		if (type == Boolean.class) return Types.BOOLEAN;
		if (type == Date.class) return Types.DATE;
		// Any other class maps to VARCHAR, which matches getJavaClass's default of String.
		return Types.VARCHAR;
	}

	/**
	 * A value, from a response or a literal, as the given class. A date-time text is cut to its
	 * date.
	 */
	public static Object convert(Object value, Class<?> type) throws SQLException {
		// The JSON null marker is treated the same as Java null.
		if (value == null || value == org.json.JSONObject.NULL) return null;
		// A value that already has the target class is returned unchanged.
		if (type.isInstance(value)) return value;
		String text = value.toString().trim();
		try {
			// A Number is truncated, so 3.9 gives 3; the text "3.9" fails instead, because
			// Integer.valueOf rejects it.
			if (type == Integer.class) return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
			if (type == BigDecimal.class) return new BigDecimal(text);
			if (type == Double.class) return Double.valueOf(text);
			if (type == Boolean.class) {
				// Booleans are strict: only true or false, in any case, are accepted, so "1"
				// fails.
				if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) throw new IllegalArgumentException();
				return Boolean.valueOf(text);
			}
			// Longer texts keep only their first ten characters, so a value shaped like
			// yyyy-mm-ddThh:mm:ss is read as yyyy-mm-dd.
			if (type == Date.class) return Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
			// Text columns take the value's text without trimming, unlike the parsed types above.
			return value.toString();
		}
		catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, so every failed parse above
			// ends here.
			throw new SQLException("Cannot convert '" + value + "' to " + type.getSimpleName() + ".");
		}
	}
}
