/*
 * Holds a parsed literal's kind and text; getValue converts the text by kind.
 */
package SelroNix;

import java.math.BigDecimal;

/**
 * A literal value: its kind and its text, with quotes removed from a string.
 */
class Literal extends SelectItem {
	private final LiteralType type;
	private final String text;

	public Literal(LiteralType type, String text) {
		this.type = type;
		this.text = text;
	}

	public LiteralType getType() { return type; }
	public String getText() { return text; }

	/**
	 * A number as BigDecimal, a string as String, NULL as null.
	 */
	public Object getValue() {
		// Parsed on every call; text that is not a valid decimal makes BigDecimal throw
		// NumberFormatException, and "1.50" keeps a scale of two.
		if (type == LiteralType.NUMBER) return new BigDecimal(text);
		return type == LiteralType.STRING ? text : null;
	}
}
