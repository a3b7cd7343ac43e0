/*
 * Tests one MessageQueue seen from the local node low, pushing lock messages onto it as if they
 * came from nodes. agree() plays the part of AnswerLockRequestsAction. Priorities come from name
 * hashes, so setUp sorts alpha and beta into low and high rather than assuming which one wins.
 */
package qms.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import qms.group.Group;
import qms.group.Node;

/** The locking rules of MessageQueue and its CoordinationMessagesStack, seen from the local node */
public class MessageQueueLockTest {
	Node low;
	Node high;
	Group group;
	MessageQueue queue;

	@Before
	public void setUp() {
		Node a = node("alpha");
		Node b = node("beta");
		// getPriority is the name hash with its sign bit cleared, and whichever is smaller becomes
		// low.
		low = a.getPriority() < b.getPriority() ? a : b;
		high = low == a ? b : a;
		group = new Group();
		group.add(low);
		group.add(high);
		Node.setLocalNode(low);
		queue = new MessageQueue("q", group);
	}

	Node node(String name) {
		Node n = new Node();
		n.setName(name);
		return n;
	}

	void push(Node sender, String type, String lockid) {
		// Every message is addressed to low, and its body carries the lock id.
		queue.pushMessageOntoStack(new Message(sender.getName(), low.getName(), "q", type, lockid));
	}

	/** What the local node agrees to, as AnswerLockRequestsAction does */
	String agree() {
		List agreed = queue.findAgreeableLockMessages();
		String result = "";
		for (int i = 0; i < agreed.size(); i++) {
			Message m = (Message) agreed.get(i);
			// As in AnswerLockRequestsAction, each requester agreed to is recorded as an owner of
			// the queue.
			queue.addOwner(group.lookupNode(m.getSender()));
			result += m.getBody() + " ";
		}
		return result.trim();
	}

	@Test
	public void lockGoesByPriorityAndNeedsEveryAgreement() {
		push(low, "queue_request_lock", "L1");
		// Trace: L1 is agreed, then L2 overtakes L3. L1 is acquired only after L2 unlocks. Nothing
		// is agreed while the queue is locked, and after L1 unlocks, L3 is agreed.
		assertEquals("L1", agree());
		push(low, "queue_request_lock", "L3");
		push(high, "queue_request_lock", "L2");
		// one lock a node at a time, and the higher node overtakes the owner
		assertEquals("L2", agree());

		push(low, "queue_agree_lock", "L1");
		// Low's agreement alone is not enough, because high must agree too.
		assertFalse(queue.checkAndAcquireLock("L1"));
		push(high, "queue_agree_lock", "L1");
		// every node agreed, but a higher owner comes first
		assertFalse(queue.checkAndAcquireLock("L1"));
		push(high, "queue_unlock", "L2");
		assertTrue(queue.checkAndAcquireLock("L1"));
		assertTrue(queue.isLocked());
		assertEquals("", agree());

		push(low, "queue_unlock", "L1");
		assertFalse(queue.isLocked());
		assertEquals("L3", agree());
	}

	@Test
	public void removedNodeNoLongerHoldsTheLock() {
		push(high, "queue_request_lock", "L2");
		assertEquals("L2", agree());
		push(low, "queue_request_lock", "L1");
		assertEquals("", agree());
		push(low, "queue_agree_lock", "L1");

		// Removing high from the group and telling the queue frees the lock high was granted. L1
		// becomes agreeable and, with every remaining node having agreed, can be acquired.
		group.remove(high);
		queue.notifyNodeRemoved(high);
		assertEquals("L1", agree());
		assertTrue(queue.checkAndAcquireLock("L1"));
	}

	@Test
	public void unlockReleasesOnlyItsOwnLock() {
		// two nodes ask for the lock in the same millisecond
		String high_lock;
		String low_lock;
		long start;
		// The loop retries until both ids come from the same millisecond reading. The local node
		// is switched so that each id is made as by its own node.
		do {
			start = System.currentTimeMillis();
			Node.setLocalNode(high);
			high_lock = QueuesManager.createNewLockID();
			Node.setLocalNode(low);
			low_lock = QueuesManager.createNewLockID();
		} while (System.currentTimeMillis() != start);
		push(low, "queue_request_lock", low_lock);
		push(high, "queue_request_lock", high_lock);
		assertEquals(low_lock + " " + high_lock, agree());
		// Unlocking high_lock must not release low's grant, so once both nodes agree, low acquires
		// its lock.
		push(high, "queue_unlock", high_lock);
		push(low, "queue_agree_lock", low_lock);
		push(high, "queue_agree_lock", low_lock);
		assertTrue(queue.checkAndAcquireLock(low_lock));
	}
}
