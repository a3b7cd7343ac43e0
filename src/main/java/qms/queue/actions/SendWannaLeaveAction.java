package qms.queue.actions;

import qms.group.Node;
import qms.queue.Controller;

/** Tells every node of the group that the local node leaves it */
public class SendWannaLeaveAction extends InformNodeBannedAction {

	public SendWannaLeaveAction(Controller controller) {
		super(controller, Node.getLocalNode());
	}
}
