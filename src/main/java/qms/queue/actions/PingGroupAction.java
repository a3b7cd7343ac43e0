/*
 * Gives the group its failure detection: the Controller's thread calls step over and over, and at
 * most once per PERIOD it casts a group_ping to each other node. The listener set on each ping
 * gets the delivery outcome, and on a failure it bans that node.
 */
package qms.queue.actions;

import java.util.Iterator;

import qms.group.Node;
import qms.messages.Message;
import qms.messages.MessageListener;
import qms.messages.QueuesManager;
import qms.queue.Controller;

/**
 * Never finished: every few seconds pings the other nodes of the group, and
 * bans the ones that can't be reached.
 */
public class PingGroupAction extends AbstractAction {
	public static final long PERIOD = 2000;

	protected long last_ping;

	public PingGroupAction(Controller controller) {
		super(controller, null);
		started = true;
	}

	protected void step() {
		// last_ping starts at 0, so the first step pings at once. A step 1500 ms after a ping
		// returns with no work; one 2000 ms after it pings again.
		if (System.currentTimeMillis() - last_ping < PERIOD) {
			return;
		}
		last_ping = System.currentTimeMillis();
		Iterator i = controller.getGroup().iterator();
		while (i.hasNext()) {
			final Node n = (Node) i.next();
			if (n == Node.getLocalNode()) {
				continue;
			}
			Message ping = new Message(localName(), n.getName(), QueuesManager.GROUP_QUEUE_ID, "group_ping", "");
			ping.setListener(new MessageListener() {
				public void notifyMessageDelivered(Message msg, boolean success) {
					// The membership check keeps a node that was already removed, by another
					// failed ping or by leaving, from being banned a second time.
					if (!success && controller.getGroup().lookupNode(n.getName()) != null) {
						controller.banNode(n);
					}
				}
			});
			controller.getMulticaster().castMessage(ping);
		}
	}
}
