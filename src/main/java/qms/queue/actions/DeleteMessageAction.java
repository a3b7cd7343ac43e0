package qms.queue.actions;

import qms.queue.Controller;

/** Once the queue is locked, tells every node to delete a message of it */
public class DeleteMessageAction extends AbstractAction {
	protected String queueId;
	protected String messageId;

	public DeleteMessageAction(String queueId, String messageId, Controller controller, WaitingAction next) {
		super(controller, next);
		this.queueId = queueId;
		this.messageId = messageId;
	}

	protected void step() {
		castToAll(localName(), queueId, "queue_delete_message", messageId);
		handOn();
	}
}
