/*
 * Entry point for an incoming message: it hands the message to the controller, then reports
 * successful delivery to the message's listener.
 */
package qms.io;

import qms.messages.Message;
import qms.queue.Controller;

public class NodeAccessPoint {
	protected Controller manager;

	public NodeAccessPoint(Controller manager) {
		this.manager = manager;
	}

	public void messageReceived(Message m) {
		// If the controller throws, notifyListener is never reached and no delivery result is
		// reported.
		manager.messageReceived(m);
		m.notifyListener(true);
	}
}
