package qms.queue.actions;

import qms.queue.Controller;

/**
 * Asks every node for the lock of a queue, then waits until the queue
 * grants it and lets the next action start.
 */
public class LockQueueAction extends AbstractAction {
	protected String queueId;
	protected String lockid;
	protected boolean requested;

	public LockQueueAction(String queueId, String lockid, Controller controller, WaitingAction next) {
		super(controller, next);
		this.queueId = queueId;
		this.lockid = lockid;
		started = true;
	}

	protected void step() {
		if (!requested) {
			castToAll(localName(), queueId, "queue_request_lock", lockid);
			requested = true;
		} else if (controller.getQueues().getQueue(queueId).checkAndAcquireLock(lockid)) {
			handOn();
		}
	}
}
