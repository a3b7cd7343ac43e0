/*
 * Callbacks fired by MessageQueue whenever a message is appended or removed.
 */
package qms.messages;

public interface QueueListener {
	public void messageAdded(MessageQueue queue, Message msg);

	public void messageRemoved(MessageQueue queue, Message msg);
}
