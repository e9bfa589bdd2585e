package SelroNix;

/**
 * A call of a function, such as MIN or MAX, on its arguments.
 */
class FunctionCall extends SelectItem {
	private final String name;
	private NodeList<Expression> arguments;

	public FunctionCall(String name, NodeList arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	public String getName() { return name; }
	public NodeList getArguments() { return arguments; }

	@Override
	public FunctionCall clone() {
		FunctionCall copy = (FunctionCall) super.clone();
		if (arguments != null) copy.arguments = new NodeList<Expression>(arguments);
		return copy;
	}
}
