package SelroNix;

/**
 * One header name/value pair.
 */
class HeaderField {
	private final String name;
	private final String value;

	public HeaderField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
}
