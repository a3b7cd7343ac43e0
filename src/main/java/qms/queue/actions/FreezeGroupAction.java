package qms.queue.actions;

import qms.queue.Controller;

/** Freezes the group; hands on once the local node itself is frozen */
public class FreezeGroupAction extends AbstractAction {
	protected boolean requested;

	public FreezeGroupAction(Controller controller, WaitingAction next) {
		super(controller, next);
		started = true;
	}

	protected void step() {
		if (!requested) {
			controller.freezeGroup();
			requested = true;
		} else if (controller.isFreezed()) {
			handOn();
		}
	}
}
