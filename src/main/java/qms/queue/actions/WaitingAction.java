/*
 * Contract for a pending action that can be signalled to start or cancelled.
 */
package qms.queue.actions;

public interface WaitingAction {
	public void canStart();
	public void cancel();
}
