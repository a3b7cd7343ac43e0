/*
 * Delivers group messages asynchronously through a FIFO queue that a single daemon sender thread
 * drains. castMessage turns the ALL recipient into one updated copy per group node and queues each
 * copy; any other message is queued unchanged. The message_queue monitor guards both the queue and
 * sender_thread. A thread therefore starts only when a message lands in an empty queue, and it
 * exits once it finds the queue empty. Each message is resolved by recipient name: the local node
 * gets it directly, and remote nodes get it through the Messenger.
 */
package qms.group;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import qms.io.Messenger;
import qms.messages.Message;

public class Multicaster implements Runnable {
	protected Group group;
	protected Thread sender_thread;
	protected LinkedList message_queue;
	protected Messenger messenger;

	public static String ALL = "all_nodes";

	public List getUnsentMessages() {
		return new Vector(message_queue);
	}

	public Multicaster(Group group) {
		this.group = group;
		message_queue = new LinkedList();
		sender_thread = null;
		messenger = new Messenger();
	}

	public void castMessage(Message msg) {
		if (msg.getRecipient().equals(ALL)) {
			Iterator i = group.iterator();
			while (i.hasNext()) {
				Node n = (Node) i.next();
				Message copy = msg.copy();
				copy.setRecipient(n.getName());
				copy.update();
				enqueueMessage(copy);
			}
		} else {
			enqueueMessage(msg);
		}
	}

	/**
	 * Sends synchronously on the caller's thread, bypassing the queue.
	 */
	public boolean castMessage(Message m, Node node) {
		return messenger.sendMessage(m, node);
	}

	protected synchronized void enqueueMessage(Message m) {
		synchronized (message_queue) {
			message_queue.addLast(m);
			if (sender_thread == null && message_queue.size() == 1) {
				startSenderThread();
			}
		}
	}

	protected void startSenderThread() {
		if (sender_thread != null) {
			throw new IllegalStateException("Can't start two times sender thread for a multicaster");
		} else {
			sender_thread = new Thread(this);
			sender_thread.setDaemon(true);
			sender_thread.start();
		}
	}

	protected void sendMessage(Message m) {
		Node node = group.lookupNode(m.getRecipient());
		if (node == null) {
			System.out.println("Can't find node " + m.getRecipient());
			m.notifyListener(false);
			return;
		}
		if (node.equals(Node.getLocalNode())) {
			Node.getLocalAccessPoint().messageReceived(m);
		} else {
			messenger.sendMessage(m, node);
		}
	}

	public void run() {
		while (true) {
			Message msg;
			synchronized (message_queue) {
				if (message_queue.size() != 0) {
					msg = (Message) message_queue.removeFirst();
				} else {
					// Cleared under the lock, so the next enqueue starts a new thread.
					sender_thread = null;
					break;
				}
			}
			sendMessage(msg);
		}
	}
}
