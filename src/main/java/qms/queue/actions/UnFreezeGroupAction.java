package qms.queue.actions;

import qms.messages.QueuesManager;
import qms.queue.Controller;

/**
 * Unfreezes every node of the group. Cancelled, it still does so: no group
 * stays frozen.
 */
public class UnFreezeGroupAction extends AbstractAction {

	public UnFreezeGroupAction(Controller controller, WaitingAction next) {
		super(controller, next);
	}

	protected void step() {
		castToAll(localName(), QueuesManager.SYSTEM_QUEUE_ID, "group_ready", "");
		handOn();
	}

	/**
	 * Instead of being cancelled, the action is let start, so group_ready is still cast.
	 */
	public void cancel() {
		canStart();
	}
}
