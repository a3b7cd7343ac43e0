/*
 * Keeps the named message queues of a node and creates each one on first request, so getQueue
 * never returns null. The manager listens on the system queue, which it creates at construction. A
 * system_delete_queue message there deletes the queue named in its body and is then removed
 * itself. Node departures are forwarded to every queue.
 */
package qms.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qms.group.Group;
import qms.group.Node;
import qms.util.Logger;

public class QueuesManager implements QueueListener {
	protected Map queues;
	protected Group nodes;

	public static final String SYSTEM_QUEUE_ID = "system";
	public static final String GROUP_QUEUE_ID = "group";

	public QueuesManager(Group nodes) {
		queues = new HashMap();
		this.nodes = nodes;
		//By default the system queue always exists...
		createQueue(SYSTEM_QUEUE_ID).addListener(this);
	}

	public MessageQueue getQueue(String id) {
		return createQueue(id);
	}

	public synchronized MessageQueue createQueue(String id) {
		MessageQueue result = (MessageQueue) queues.get(id);
		if (result != null) {
			return result;
		} else {
			MessageQueue queue = new MessageQueue(id, nodes);
			queues.put(id, queue);
			return queue;
		}
	}

	public synchronized void deleteQueue(String id) {
		MessageQueue q = (MessageQueue) queues.get(id);
		if (q != null) {
			queues.remove(id);
			q.notifyQueueDestroyed();
		}
	}

	public synchronized Iterator queueNames() {
		// Iterates a snapshot of the names, so queues may be created or deleted meanwhile without
		// a ConcurrentModificationException.
		return new ArrayList(queues.keySet()).iterator();
	}

	public void messageAdded(MessageQueue queue, Message msg) {
		if ((queue.getId().equals(SYSTEM_QUEUE_ID)) && (msg.getType().equals("system_delete_queue"))) {
			String qid = msg.getBody();
			Logger.log("Deleting queue " + qid);
			deleteQueue(qid);
			queue.removeMessage(msg.getId());
		}
	}

	public void messageRemoved(MessageQueue queue, Message msg) {
	}

	public static String createNewLockID() {
		// Combines the local node name with the current milliseconds, giving lck, the name, a dash
		// and the clock value.
		return "lck" + Node.getLocalNode().getName() + "-" + System.currentTimeMillis();
	}
	
	public void notifyNodeRemoved(Node n) {
		Iterator i = queueNames();
		while (i.hasNext()) {
			String qid = (String) i.next();
			// If this queue was deleted after the snapshot, getQueue recreates it here.
			MessageQueue q = getQueue(qid);
			q.notifyNodeRemoved(n);
		}
	}
}
