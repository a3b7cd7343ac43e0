/*
 * Each test runs node1 and node2 in one process and node3 in another, which joins through node1's
 * NodeAccessPoint after a message is already stored. The tests compare the message ids listed by
 * each node's UserInterface to tell whether node3 receives posts.
 */
package qms.io;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * node3, in a process of its own, joins the group of node1 and node2, then
 * dies, is banned or leaves.
 */
public class GroupMembershipTest {
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	NodeProcess nodes;
	NodeProcess node3;

	@Before
	public void join() throws Exception {
		nodes = new NodeProcess("node1", "node2");
		nodes.post("node1", "q", "before node3");
		// Waiting until node2 holds the message makes sure the post has gone through the group
		// before node3 joins, so node3 can only have it by copying it while joining.
		nodes.waitForIds("node2", "q", 1);
		node3 = new NodeProcess("node3", nodes.accessPoint("node1"));
	}

	@After
	public void stop() {
		nodes.stop();
		node3.stop();
	}

	/** A new post on node1 is stored on node1 and node2 but not on node3 */
	void assertNode3Dropped(int stored) throws Exception {
		nodes.post("node1", "q", "without node3");
		assertEquals(stored + 1, nodes.waitForIds("node1", "q", stored + 1).size());
		assertEquals(stored + 1, nodes.waitForIds("node2", "q", stored + 1).size());
		// The one-second pause gives a post that wrongly reaches node3 time to arrive before its
		// count is checked.
		Thread.sleep(1000);
		assertEquals(stored, node3.ids("node3", "q").size());
	}

	@Test
	public void joinedNodeHasTheQueuesAndTakesPart() throws Exception {
		assertEquals(nodes.ids("node1", "q"), node3.ids("node3", "q"));
		node3.post("node3", "q", "from node3");
		nodes.post("node1", "q", "from node1");
		assertEquals(3, nodes.waitForIds("node1", "q", 3).size());
		assertEquals(nodes.ids("node1", "q"), nodes.waitForIds("node2", "q", 3));
		assertEquals(nodes.ids("node1", "q"), node3.waitForIds("node3", "q", 3));
	}

	@Test
	public void unreachableNodeIsBanned() throws Exception {
		node3.stop();
		// Waiting for the process to end makes node3 unreachable before the post. The counts of 2
		// on node1 and node2 then show the group goes on without it.
		node3.process.waitFor();
		nodes.post("node1", "q", "without node3");
		assertEquals(2, nodes.waitForIds("node1", "q", 2).size());
		assertEquals(2, nodes.waitForIds("node2", "q", 2).size());
	}

	@Test
	public void banByCommand() throws Exception {
		// Banning a name that is not in the group must leave the group as it is, so node3 still
		// receives the next post.
		nodes.type("node1 ban nobody");
		nodes.post("node1", "q", "with node3");
		assertEquals(2, node3.waitForIds("node3", "q", 2).size());
		nodes.type("node1 ban node3");
		assertNode3Dropped(2);
	}

	@Test
	public void leaveByCommand() throws Exception {
		node3.type("node3 leave");
		assertNode3Dropped(1);
	}
}
