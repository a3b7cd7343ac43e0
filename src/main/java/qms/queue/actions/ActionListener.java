/*
 * Callback interface through which a finished Action is reported to its listener.
 */
package qms.queue.actions;

public interface ActionListener {
	public void actionFinished(Action action);
}
