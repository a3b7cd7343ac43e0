package qms.group;

import java.net.URL;

import qms.io.NodeAccessPoint;

/**
 * A node of the group: its name and the URL of its NodeAccessPoint. Its
 * priority, which decides who gets a queue's lock first, is computed alike
 * by every node from the name.
 */
public class Node implements Comparable {
	protected static Node local_node;
	protected static NodeAccessPoint local_access_point;

	protected String name;
	protected URL access_point;

	public static Node getLocalNode() {
		return local_node;
	}

	public static void setLocalNode(Node node) {
		local_node = node;
	}

	public static NodeAccessPoint getLocalAccessPoint() {
		return local_access_point;
	}

	public static void setLocalAccessPoint(NodeAccessPoint access_point) {
		local_access_point = access_point;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public URL getAccessPoint() {
		return access_point;
	}

	public void setAccessPoint(URL access_point) {
		this.access_point = access_point;
	}

	public int getPriority() {
		return name.hashCode() & Integer.MAX_VALUE;
	}

	public int compareTo(Object o) {
		int p1 = getPriority();
		int p2 = ((Node) o).getPriority();
		return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
	}

	public boolean equals(Object o) {
		return (o instanceof Node) && ((Node) o).getName().equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
