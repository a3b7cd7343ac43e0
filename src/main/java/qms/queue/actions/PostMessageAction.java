package qms.queue.actions;

import qms.messages.Message;
import qms.queue.Controller;

/** Once the queue is locked, casts the user's message to every node */
public class PostMessageAction extends AbstractAction {
	protected Message message;

	public PostMessageAction(Message message, Controller controller, WaitingAction next) {
		super(controller, next);
		this.message = message;
	}

	protected void step() {
		castToAll(localName(), message.getQueueId(), "queue_post_message", message.toString());
		handOn();
	}
}
