/*
 * Races controller calls of a one-node group against a second thread. Each test injects a hook
 * that starts that thread at a chosen moment inside the call, then checks the state once both
 * finish. Each test gets a fresh local controller and stops it afterwards.
 */
package qms.queue;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qms.group.Group;
import qms.group.Node;
import qms.messages.Message;
import qms.messages.MessageQueue;

public class ControllerTest {
	Controller controller;

	@Before
	public void setUp() {
		Node local = new Node();
		local.setName("alone");
		Group group = new Group();
		group.add(local);
		Node.setLocalNode(local);
		Controller.createLocalInstance(group);
		controller = Controller.getLocalInstance();
	}

	@After
	public void tearDown() {
		controller.stop();
	}

	/** Starts the thread and gives it half a second, or until it ends, to run */
	static void runMeanwhile(Thread thread) {
		thread.start();
		try {
			// The timeout lets the caller continue if the new thread blocks on a lock the caller
			// holds; later joins wait for it to finish.
			thread.join(500);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void messageArrivingWhileUnfreezingIsProcessed() throws Exception {
		// A group_freeze from another node makes the controller hold back posts in
		// freezed_messages, which the Vector below intercepts.
		controller.messageReceived(new Message("other", "alone", "system", "group_freeze", ""));
		final Thread unfreezer = new Thread() {
			public void run() {
				controller.messageReceived(new Message("other", "alone", "system", "group_ready", ""));
			}
		};
		// the group is unfrozen while the message is being held back
		controller.freezed_messages = new Vector() {
			public boolean add(Object m) {
				runMeanwhile(unfreezer);
				return super.add(m);
			}
		};
		Message user = new Message("user", "system", "q", "user_msg", "hello");
		controller.messageReceived(new Message("other", "alone", "q", "queue_post_message", user.toString()));
		unfreezer.join();
		// The held post must be released into queue q exactly once, not left stranded.
		assertEquals(0, controller.getFreezedMessages().size());
		assertEquals(1, controller.getQueues().getQueue("q").getMessages().size());
	}

	@Test
	public void listingWhileAMessageArrivesIsAnswered() throws Exception {
		final MessageQueue queue = controller.getQueues().getQueue("q");
		final Thread poster = new Thread() {
			public void run() {
				queue.addMessage(new Message("user", "system", "q", "user_msg", "second"));
			}
		};
		// a message is posted while the list is being read
		Message first = new Message("user", "system", "q", "user_msg", "first") {
			// The list reply reads each message's id, so this hook starts the poster mid-listing,
			// on the first call only.
			public String getId() {
				if (poster.getState() == Thread.State.NEW) {
					runMeanwhile(poster);
				}
				return super.getId();
			}
		};
		queue.addMessage(first);
		Message list = controller.userMessageReceived(new Message("me", "system", "q", "user_list_messages", ""));
		poster.join();
		assertEquals(first.getId() + "\n", list.getBody());
		assertEquals(2, queue.getMessages().size());
	}
}
