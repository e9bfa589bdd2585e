/*
 * An ArrayList of parse nodes; the second constructor copies a collection in its iteration order.
 */
package SelroNix;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of the nodes of a parsed query.
 */
class NodeList<T> extends ArrayList<T> {
	public NodeList() {}

	public NodeList(Collection<? extends T> items) { super(items); }
}
