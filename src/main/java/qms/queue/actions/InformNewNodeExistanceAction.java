package qms.queue.actions;

import java.util.Iterator;

import qms.group.Multicaster;
import qms.group.Node;
import qms.messages.Message;
import qms.messages.QueuesManager;
import qms.queue.Controller;

/**
 * Tells a joining node of every node of the group, and every node of the
 * group of the joining one; hands on once the joining node stands in the
 * local group, so that the next multicast reaches it. Cancelled if that
 * node is removed meanwhile.
 */
public class InformNewNodeExistanceAction extends AbstractAction {
	protected Node newnode;
	protected boolean informed;

	public InformNewNodeExistanceAction(Controller controller, Node newnode, WaitingAction next) {
		super(controller, next);
		this.newnode = newnode;
	}

	/**
	 * The first step sends everything; each later step only checks whether the new node has joined
	 * the local group.
	 */
	protected void step() {
		Multicaster multicast = controller.getMulticaster();
		if (!informed) {
			Iterator i = controller.getGroup().iterator();
			while (i.hasNext()) {
				Node n = (Node) i.next();
				// Each message is sent only to the new node, under the known node's name, and
				// carries that node's access point.
				multicast.castMessage(new Message(n.getName(), newnode.getName(), QueuesManager.GROUP_QUEUE_ID, "group_node_exists",
						n.getAccessPoint().toString()), newnode);
			}
			// Announces the new node, with its own name and access point, to every node of the
			// group.
			castToAll(newnode.getName(), QueuesManager.GROUP_QUEUE_ID, "group_node_exists", newnode.getAccessPoint().toString());
			informed = true;
		} else if (controller.getGroup().lookupNode(newnode.getName()) != null) {
			handOn();
		}
	}

	public void notifyNodeRemoved(Node node) {
		if (node.equals(newnode)) {
			cancel();
		}
	}
}
