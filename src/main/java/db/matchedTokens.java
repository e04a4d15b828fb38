package db;

import java.util.Vector;

/**
 * The parse tree of one statement; see sqltoken for its shapes. A position is a current node and a
 * depth: accept, get and getList look at nodes below the current one (not itself) down to depth
 * levels, breadth first. push(String) moves to the first such node; push(String) and push(node) set
 * the depth to 2, which Search relies on; push(mark) restores both. A fresh tree stands at its
 * statement node with depth 2; push(String) of a name not there throws IllegalStateException.
 */
class matchedTokens {
	/** A node: name, value (null for keyword leaves) and children. */
	static class Node {
		String name;
		Object value;
		Vector kids = new Vector(4);

		Node(String n, Object v) {
			name = n;
			value = v;
		}

		/** Adds k (if not null) as the last child. */
		Node add(Node k) {
			if (k != null)
				kids.addElement(k);
			return this;
		}
	}

	/** Values of the ? parameters, 1-based through setParam. */
	Object[] params;
	Node node;
	int depth = 2;
	Database database;   // whose SQL this is

	matchedTokens(Node root, int nParams) {
		node = root;
		params = new Object[nParams];
	}

	/** The current node's name. */
	String name() {
		return node.name;
	}

	/** The current node's value, or null. */
	Object value() {
		return node.value;
	}

	Object mark() {
		return new Object[] {node, depth};
	}

	/** Moves to a node (depth 2) or back to a mark; returns the previous mark. */
	Object push(Object markOrNode) {
		Object m = mark();
		if (markOrNode instanceof Node) {
			node = (Node) markOrNode;
			depth = 2;
		} else {
			Object[] a = (Object[]) markOrNode;
			node = (Node) a[0];
			depth = (Integer) a[1];
		}
		return m;
	}

	Object push(String name) {
		Vector v = find(name, false);
		if (v.isEmpty())
			throw new IllegalStateException("no " + name + " below " + node.name);
		return push(v.elementAt(0));
	}

	void skip(int n) {
		depth = n;
	}

	boolean accept(String name) {
		return !find(name, false).isEmpty();
	}

	Object get(String name) {
		Node n = node;
		if (!name.equals(n.name)) {
			Vector v = find(name, false);
			if (v.isEmpty())
				return null;
			n = (Node) v.elementAt(0);
		}
		return n.value == null ? n : n.value;
	}

	Vector getList(String name) {
		return find(name, true);
	}

	/** Nodes so named below the current one within the depth, breadth first (only the first unless all). */
	Vector find(String name, boolean all) {
		Vector found = new Vector(), level = new Vector();
		level.addElement(node);
		for (int d = 0; d < depth && !level.isEmpty(); d++) {
			Vector next = new Vector();
			for (int i = 0; i < level.size(); i++) {
				Vector kids = ((Node) level.elementAt(i)).kids;
				for (int j = 0; j < kids.size(); j++) {
					Node k = (Node) kids.elementAt(j);
					if (name.equals(k.name)) {
						found.addElement(k);
						if (!all)
							return found;
					}
					next.addElement(k);
				}
			}
			level = next;
		}
		return found;
	}
}
