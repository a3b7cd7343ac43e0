/*
 * Contract for a task advanced by repeated runSteps until isFinished, also notified of removed
 * nodes.
 */
package qms.queue.actions;

import qms.group.Node;

public interface Action  {
	public boolean isFinished();
	public void runStep();
	public void notifyNodeRemoved(Node node);
}
