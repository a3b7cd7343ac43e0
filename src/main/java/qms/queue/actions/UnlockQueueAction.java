package qms.queue.actions;

import qms.queue.Controller;

/**
 * Releases the lock of a queue on every node. Cancelled, it still does so:
 * no queue stays locked.
 */
public class UnlockQueueAction extends AbstractAction {
	protected String queueId;
	protected String lockid;

	public UnlockQueueAction(String queueId, String lockid, Controller controller) {
		super(controller, null);
		this.queueId = queueId;
		this.lockid = lockid;
	}

	protected void step() {
		castToAll(localName(), queueId, "queue_unlock", lockid);
		finished = true;
	}

	public void cancel() {
		canStart();
	}
}
