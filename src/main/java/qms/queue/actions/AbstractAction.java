package qms.queue.actions;

import qms.group.Multicaster;
import qms.group.Node;
import qms.messages.Message;
import qms.queue.Controller;

/**
 * What the actions share: an action waits until canStart(), then the
 * Controller's thread runs its steps until it is finished, and it hands on
 * to the next action of its chain. cancel() ends it without its work and
 * cancels the next one.
 */
public abstract class AbstractAction implements Action, WaitingAction {
	protected Controller controller;
	protected WaitingAction next;
	protected boolean started;
	protected boolean finished;

	public AbstractAction(Controller controller, WaitingAction next) {
		this.controller = controller;
		this.next = next;
	}

	/** One step of the action's work, run once it has started */
	protected abstract void step();

	public void runStep() {
		if (started && !finished) {
			step();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void canStart() {
		started = true;
	}

	public void cancel() {
		finished = true;
		if (next != null) {
			next.cancel();
		}
	}

	public void notifyNodeRemoved(Node node) {
	}

	/** Ends the action and lets the next one start */
	protected void handOn() {
		finished = true;
		if (next != null) {
			next.canStart();
		}
	}

	/** Casts a message from sender to every node of the group */
	protected void castToAll(String sender, String queueId, String type, String body) {
		controller.getMulticaster().castMessage(new Message(sender, Multicaster.ALL, queueId, type, body));
	}

	protected String localName() {
		return Node.getLocalNode().getName();
	}
}
