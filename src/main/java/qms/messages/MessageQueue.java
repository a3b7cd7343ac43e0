/*
 * Holds one named queue: its delivered messages, a coordination stack for lock traffic, the set of
 * nodes owning the lock, and a flag for whether the local node holds it. Incoming protocol
 * messages enter through pushMessageOntoStack, which dispatches on type. Posts are decoded and
 * appended, deletes remove by id, unlocks release a lock, and anything else is queued on the
 * coordination stack. Lock acquisition passes the owner set to the stack. Listeners are notified
 * synchronously, and in addMessage and removeMessage that happens while the queue's monitor is
 * held.
 */
package qms.messages;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import qms.group.CoordinationMessagesStack;
import qms.group.Group;
import qms.group.Node;
import qms.util.Logger;

public class MessageQueue {
	protected LinkedList messages;
	protected CoordinationMessagesStack stack;
	protected String queueId;
	protected Group nodes;
	protected boolean locked;

	/**
	 * Both listener collections are hash sets, so registering the same listener twice has no extra
	 * effect.
	 */
	protected Set listeners;
	protected Set life_listeners;

	/**
	 * Nodes currently holding the queue lock, as judged by priority in the stack's lock checks.
	 */
	protected Set owners;

	public String getId() {
		return queueId;
	}

	public MessageQueue(String queueId, Group nodes) {
		this.queueId = queueId;
		this.nodes = nodes;
		listeners = new HashSet();
		owners = new HashSet();
		life_listeners = new HashSet();
		messages = new LinkedList();
		stack = new CoordinationMessagesStack(nodes);
		locked = false;
	}

	public void addListener(QueueListener l) {
		listeners.add(l);
	}

	public void removeListener(QueueListener l) {
		listeners.remove(l);
	}

	public void addQueueLifeListener(QueueLifeListener l) {
		life_listeners.add(l);
	}

	public void removeQueueLifeListener(QueueLifeListener l) {
		life_listeners.remove(l);
	}

	public void notifyQueueDestroyed() {
		Iterator i = life_listeners.iterator();
		while (i.hasNext()) {
			QueueLifeListener l = (QueueLifeListener) i.next();
			// Each listener call is isolated: a throwing listener is logged and the remaining
			// listeners still run.
			try {
				l.queueDestroyed(this);
			} catch (Throwable t) {
				// We can't throw an exception from here...
				Logger.log(t);
			}
		}

	}

	public void notifyMessageAdded(Message m) {
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			QueueListener l = (QueueListener) i.next();
			try {
				l.messageAdded(this, m);
			} catch (Throwable t) {
				//We can't throw an exception from here...
				Logger.log(t);
			}
		}
	}

	public void notifyMessageRemoved(Message m) {
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			QueueListener l = (QueueListener) i.next();
			try {
				l.messageRemoved(this, m);
			} catch (Throwable t) {
				//We can't throw an exception from here...
				Logger.log(t);
			}
		}
	}

	public synchronized Message getMessage(String id) {
		Iterator i = messages.iterator();
		while (i.hasNext()) {
			Message m = (Message) i.next();
			if (m.getId().equals(id)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Like removeMessage, but it returns the removed message, or null when no message has that id.
	 */
	public synchronized Message extractMessage(String id) {
		Iterator i = messages.iterator();
		while (i.hasNext()) {
			Message m = (Message) i.next();
			if (m.getId().equals(id)) {
				i.remove();
				notifyMessageRemoved(m);
				return m;
			}
		}
		return null;
	}

	public boolean isLocked() {
		return locked;
	}

	public List getMessages() {
		// Returns a read-only view over the live list, not a copy, so it reflects later additions
		// and removals.
		return Collections.unmodifiableList(messages);
	}

	/**
	 * The method is not synchronized itself; each branch relies on the locking of the method it
	 * calls.
	 */
	public void pushMessageOntoStack(Message msg) {
		if (msg.getType().equals("queue_post_message")) {
			String serialized = msg.getBody();
			Logger.log("Add message to queue " + queueId);
			Logger.log("Message is:\n" + serialized);
			try {
				// A body that fails to decode is logged and dropped; nothing is added and the
				// caller is not told.
				Message data = MessageFactory.decodeMessage(serialized);
				Logger.log("Deserialized OK");
				addMessage(data);
			} catch (IOException ioe) {
				Logger.log(ioe);
			}
		} else if (msg.getType().equals("queue_delete_message")) {
			String msgid = msg.getBody();
			Logger.log("Remove message from  queue " + queueId);
			Logger.log("Message is " + msgid);
			removeMessage(msgid);
		} else if (msg.getType().equals("queue_unlock")) {
			String lockid = msg.getBody();
			Logger.log("Remove lock " + lockid + "+ from  queue " + queueId);
			removeLock(lockid);
		} else {
			stack.pushMessage(msg);
		}
	}

	public void popMessageFromStack(Message msg) {
		stack.removeMessage(msg);
	}

	public synchronized void addMessage(Message msg) {
		messages.add(msg);
		notifyMessageAdded(msg);
	}

	/**
	 * The local flag is cleared only when the released owner is the very same Node object as the
	 * local node, since the comparison is by identity.
	 */
	protected synchronized void removeLock(String lockid) {
		Node owner = stack.removeLockID(lockid);
		if (owner == null)
			return; // NO rimuovere
		if (owner == Node.getLocalNode()) {
			locked = false;
		}
		owners.remove(owner);
	}

	public synchronized void removeMessage(String id) {
		Iterator i = messages.iterator();
		while (i.hasNext()) {
			Message m = (Message) i.next();
			if (m.getId().equals(id)) {
				i.remove();
				notifyMessageRemoved(m);
				break;
			}
		}
	}

	public CoordinationMessagesStack getStack() {
		return stack;
	}

	/**
	 * The locked flag stops the local node from acquiring a second lock while it still holds one.
	 */
	public synchronized boolean checkAndAcquireLock(String lockid) {
		if (locked) {
			return false;
		} else if (stack.checkAndAcquireLock(lockid, owners)) {
			locked = true;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void addOwner(Node owner) {
		owners.add(owner);
	}

	public synchronized void removeOwner(Node owner) {
		owners.remove(owner);
	}

	public synchronized List findAgreeableLockMessages() {
		return stack.findAgreeableLockMessages(owners);
	}

	/**
	 * Returns the highest-priority owner, or null when there are no owners. Among equal priorities
	 * it keeps the first one the hash set yields, and a node with priority -1 or lower is never
	 * chosen.
	 */
	public synchronized Node getMostImportantOwner() {
		Node best = null;
		int prio = -1;
		Iterator i = owners.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			int np = n.getPriority();
			if (np > prio) {
				prio = np;
				best = n;
			}
		}
		return best;
	}
	
	/**
	 * Used when a node leaves the group, so that its pending coordination messages and its
	 * ownership do not block later lock decisions.
	 */
	public synchronized void notifyNodeRemoved(Node n) {
		// Drop all coordination messages sent by or to the removed node
		stack.removeAllMessagesByNode(n);
		if (owners.contains(n)) {
			owners.remove(n);
		}
	}
	
	
}
