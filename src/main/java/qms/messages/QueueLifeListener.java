/*
 * Callback fired by MessageQueue.notifyQueueDestroyed for each registered life listener.
 */
package qms.messages;

public interface QueueLifeListener {
	public void queueDestroyed(MessageQueue mq);
}
