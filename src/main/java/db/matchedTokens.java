package db;

import java.util.Vector;

/** The parse tree of one statement; see sqltoken for its shapes. */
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
