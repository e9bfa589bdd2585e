package SelroNix;

/**
 * A function the schema knows.
 */
class FunctionDefinition {
	private final String name;

	public FunctionDefinition(String name) { this.name = name; }

	public String getName() { return name; }
}
