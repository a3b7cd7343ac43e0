package qms.queue;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import qms.group.Group;
import qms.group.Node;
import qms.messages.Message;

public class ControllerTest {

	@Test
	public void messageArrivingWhileUnfreezingIsProcessed() throws Exception {
		Node local = new Node();
		local.setName("alone");
		Group group = new Group();
		group.add(local);
		Node.setLocalNode(local);
		Controller.createLocalInstance(group);
		final Controller controller = Controller.getLocalInstance();
		controller.messageReceived(new Message("other", "alone", "system", "group_freeze", ""));
		final Thread unfreezer = new Thread() {
			public void run() {
				controller.messageReceived(new Message("other", "alone", "system", "group_ready", ""));
			}
		};
		// the group is unfrozen while the message is being held back
		controller.freezed_messages = new Vector() {
			public boolean add(Object m) {
				unfreezer.start();
				try {
					unfreezer.join(500);
				} catch (InterruptedException e) {
				}
				return super.add(m);
			}
		};
		Message user = new Message("user", "system", "q", "user_msg", "hello");
		controller.messageReceived(new Message("other", "alone", "q", "queue_post_message", user.toString()));
		unfreezer.join();
		assertEquals(0, controller.getFreezedMessages().size());
		assertEquals(1, controller.getQueues().getQueue("q").getMessages().size());
		controller.stop();
	}
}
