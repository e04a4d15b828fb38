package db;

import java.util.Vector;

/**
 * The parse tree of one statement; see sqltoken for its shapes. A position is a current node and a
 * depth: accept, get and getList look at nodes below the current one (not itself) down to depth
 * levels, breadth first. push(String) moves to the first such node; push(String) and push(node) set
 * the depth to 2, which Search relies on; push(mark) restores both.
 */
class matchedTokens {
	/** Values of the ? parameters, 1-based through setParam. */
	Object[] params;

	/** The current node's name. */
	String name() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** The current node's value, or null. */
	Object value() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object mark() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object push(Object markOrNode) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object push(String name) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	void skip(int n) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	boolean accept(String name) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Object get(String name) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	Vector getList(String name) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
