package qms.queue.actions;

import java.util.Iterator;

import qms.group.Node;
import qms.messages.Message;
import qms.messages.MessageQueue;
import qms.queue.Controller;

/**
 * Copies every message of every queue straight to a joining node, which is
 * not in the group yet. Cancelled if that node is removed meanwhile.
 */
public class BulkCopyAction extends AbstractAction {
	protected Node newnode;

	public BulkCopyAction(Controller controller, Node newnode, WaitingAction next) {
		super(controller, next);
		this.newnode = newnode;
	}

	protected void step() {
		Iterator names = controller.getQueues().queueNames();
		while (names.hasNext()) {
			MessageQueue queue = controller.getQueues().getQueue((String) names.next());
			Iterator messages = queue.getMessages().iterator();
			while (messages.hasNext()) {
				Message m = (Message) messages.next();
				controller.getMulticaster().castMessage(
						new Message(localName(), newnode.getName(), queue.getId(), "group_bulk_copy_message", m.toString()), newnode);
			}
		}
		handOn();
	}

	public void notifyNodeRemoved(Node node) {
		if (node.equals(newnode)) {
			cancel();
		}
	}
}
