package qms.util;

import qms.group.Node;
import qms.queue.Controller;

/**
 * Prints what a node does on the standard output, each line headed by the
 * name of the local node; a Throwable is printed with its stack trace.
 */
public class Logger {
	public static void log(Object o) {
		if (!Controller.DEBUG) {
			return;
		}
		Node local = Node.getLocalNode();
		String head = local == null ? "" : "[" + local.getName() + "] ";
		if (o instanceof Throwable) {
			System.out.println(head + "Exception:");
			((Throwable) o).printStackTrace(System.out);
		} else {
			System.out.println(head + o);
		}
	}
}
