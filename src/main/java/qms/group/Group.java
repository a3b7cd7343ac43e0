package qms.group;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The nodes known to the local node, itself included: one node per name.
 * Its iterator walks over a copy, so other threads may add and remove nodes
 * meanwhile.
 */
public class Group {
	protected List nodes = new Vector();

	/** Adds the node unless one of the same name is there already */
	public synchronized void add(Node node) {
		if (lookupNode(node.getName()) == null) {
			nodes.add(node);
		}
	}

	public synchronized void remove(Node node) {
		nodes.remove(node);
	}

	public synchronized Node lookupNode(String name) {
		Iterator i = nodes.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			if (n.getName().equals(name)) {
				return n;
			}
		}
		return null;
	}

	public synchronized int size() {
		return nodes.size();
	}

	public synchronized Iterator iterator() {
		return new Vector(nodes).iterator();
	}
}
