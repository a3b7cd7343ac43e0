package qms.queue.actions;

import qms.group.Node;
import qms.messages.QueuesManager;
import qms.queue.Controller;

/** Tells every node of the group that a node has left it */
public class InformNodeBannedAction extends AbstractAction {
	protected Node node;

	public InformNodeBannedAction(Controller controller, Node node) {
		super(controller, null);
		this.node = node;
		// Built already started: one step casts the leave, then finishes.
		started = true;
	}

	protected void step() {
		castToAll(node.getName(), QueuesManager.GROUP_QUEUE_ID, "group_node_leave", node.getAccessPoint().toString());
		finished = true;
	}
}
