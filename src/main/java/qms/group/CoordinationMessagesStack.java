/*
 * Keeps a queue's pending coordination messages in a list that is re-sorted on every push: by the
 * sender node's ordering first, then by creation time. The lock protocol runs over this list.
 * findAgreeableLockMessages marks incoming lock requests as agreed in place. removeLockID later
 * finds those agreed entries by lock id and returns their sender. checkAndAcquireLock grants the
 * local node a lock once enough agreement messages for that id have arrived. All access except
 * iterator and compare goes through the instance monitor.
 */
package qms.group;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import qms.messages.Message;
import qms.util.Logger;

public class CoordinationMessagesStack implements Comparator {
	protected List stack;
	protected Group nodes;

	public CoordinationMessagesStack(Group group_knowledge) {
		nodes = group_knowledge;
		stack = new LinkedList();
	}

	public synchronized void pushMessage(Message m) {
		stack.add(m);
		// Sorting after every add keeps the list ordered, which findAgreeableLockMessages relies
		// on when it walks requests in sequence.
		Collections.sort(stack, this);
	}

	public synchronized void removeMessage(Message cm) {
		stack.remove(cm);
	}

	public synchronized Message[] getSnapshot() {
		Message[] result = new Message[stack.size()];
		for (int i = 0; i < stack.size(); i++) {
			result[i] = (Message) stack.get(i);
		}
		return result;
	}

	/**
	 * Fails at once if any current owner has a strictly higher priority than the local node.
	 * Otherwise it counts matching agreement messages and succeeds at the point where the count
	 * reaches nodes.size(). The matched agreements are then consumed.
	 */
	public synchronized boolean checkAndAcquireLock(String lockid, Set owners) {
		Node local = Node.getLocalNode();
		int local_prio = local.getPriority();
		Iterator i = owners.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			if (local_prio < n.getPriority()) {
				return false;
			}
		}
		List agreements = new Vector();
		Iterator i2 = stack.iterator();
		while (i2.hasNext()) {
			Message m = (Message) i2.next();
			if (m.getType().equals("queue_agree_lock") && m.getBody().equals(lockid)) {
				agreements.add(m);
			}
			// The count is checked after every message, so extra agreements further down the list
			// are left in place.
			if (agreements.size() >= nodes.size()) {
				stack.removeAll(agreements);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a request whose sender outranks every earlier request seen is considered, because
	 * min_prio rises even when a request is rejected. For example, with one owner of priority 3, a
	 * request from priority 5 is agreed (3 >= 5 is false), while one from priority 2 is not.
	 */
	public synchronized List findAgreeableLockMessages(Set owners) {
		List result = new Vector();
		int min_prio = -1;
		Iterator i = stack.iterator();
		while (i.hasNext()) {
			Message m = (Message) i.next();
			if (m.getType().equals("queue_request_lock")) {
				Node competitor = nodes.lookupNode(m.getSender());
				if (competitor == null) {
					throw new AssertionError("Unknown node " + m.getSender());
				}
				if (competitor.getPriority() > min_prio) {
					min_prio = competitor.getPriority();
					boolean ok = true;
					Iterator o = owners.iterator();
					while (ok && o.hasNext()) {
						Node n = (Node) o.next();
						if (n.getPriority() >= competitor.getPriority()) {
							ok = false;
						}
					}
					if (ok) {
						result.add(m);
						// The message stays on the stack with its type changed, so removeLockID
						// can find it by lock id later.
						m.setType("queue_lock_agreed");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes only the first agreed entry for this lock id. If none exists, it returns null, which
	 * removeLock treats as nothing to release.
	 */
	public synchronized Node removeLockID(String lockid) {
		Iterator i = stack.iterator();
		while (i.hasNext()) {
			Message m = (Message) i.next();
			if (m.getType().equals("queue_lock_agreed") && m.getBody().equals(lockid)) {
				Node n = nodes.lookupNode(m.getSender());
				i.remove();
				return n;
			}
		}
		Logger.log("Attenzione!!! Qualcuno mi ha chiesto di rimuovere li lockid " + lockid + " che non \u00e8 mai stato accettato!!!");
		return null;
	}

	public int compare(Object o, Object o2) {
		Message m1 = (Message) o;
		Message m2 = (Message) o2;
		Node n1 = nodes.lookupNode(m1.getSender());
		Node n2 = nodes.lookupNode(m2.getSender());
		int prio = n1.compareTo(n2);
		if (prio == 0) {
			// Messages from equally ranked senders are ordered oldest first by their creation
			// timestamps.
			return (int) (m1.getCreationTimeStamp() - m2.getCreationTimeStamp());
		} else {
			return prio;
		}
	}

	/**
	 * Returns the live list iterator without taking the monitor, so removals through it change the
	 * stack itself.
	 */
	public Iterator iterator() {
		return stack.iterator();
	}

	public synchronized void removeAllMessagesByNode(Node n) {
		Iterator m = stack.iterator();
		while (m.hasNext()) {
			Message msg = (Message) m.next();
			// Matches on both sender and recipient name, so traffic in either direction involving
			// the node is dropped.
			if (msg.getSender().equals(n.getName()) || msg.getRecipient().equals(n.getName())) {
				m.remove();
			}
		}
	}
}
