package qms.queue.actions;

import java.util.Iterator;

import qms.group.Node;
import qms.messages.Message;
import qms.messages.MessageQueue;
import qms.queue.Controller;

/**
 * Never finished: at each step agrees, for every queue, to the lock
 * requests that the queue finds agreeable, answering each requester with
 * queue_agree_lock.
 */
public class AnswerLockRequestsAction extends AbstractAction {

	public AnswerLockRequestsAction(Controller controller) {
		super(controller, null);
		started = true;
	}

	protected void step() {
		Iterator names = controller.getQueues().queueNames();
		while (names.hasNext()) {
			MessageQueue queue = controller.getQueues().getQueue((String) names.next());
			Iterator requests = queue.findAgreeableLockMessages().iterator();
			while (requests.hasNext()) {
				Message request = (Message) requests.next();
				Node requester = controller.getGroup().lookupNode(request.getSender());
				queue.addOwner(requester);
				controller.getMulticaster().castMessage(
						new Message(localName(), requester.getName(), queue.getId(), "queue_agree_lock", request.getBody()));
			}
		}
	}
}
