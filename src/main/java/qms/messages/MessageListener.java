/*
 * Callback through which a message's sender learns whether delivery succeeded.
 */
package qms.messages;

public interface MessageListener {
	public void notifyMessageDelivered(Message msg, boolean success);
}
