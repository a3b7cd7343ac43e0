/*
 * Runs two nodes of one NodeServer process through their UserInterfaces: posts, deletes and bad
 * requests. Each test checks that both nodes end up with equal id lists. A fresh process on a
 * fresh port for each test means its queues start empty.
 */
package qms.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import qms.messages.Message;

/** The user's jobs on two nodes started by one NodeServer, node2 joining node1 */
public class NodeServerTest {
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	NodeProcess nodes;

	@Before
	public void start() throws Exception {
		nodes = new NodeProcess("node1", "node2");
	}

	@After
	public void stop() {
		nodes.stop();
	}

	@Test
	public void postedOnNode1ReadOnNode2() throws Exception {
		for (int i = 0; i < 3; i++) {
			nodes.post("node1", "aaa", "ciao a tutti! " + i);
		}
		List ids = nodes.waitForIds("node2", "aaa", 3);
		assertEquals(3, ids.size());
		// List equality also compares order, so node1 and node2 must hold the messages in the same
		// order.
		assertEquals(ids, nodes.waitForIds("node1", "aaa", 3));
		Message m = nodes.ask("node2", "user_get_message", "aaa", (String) ids.get(2));
		// The third id has the body of the third post, so the listing follows the order of
		// posting.
		assertEquals("ciao a tutti! 2", m.getBody());
	}

	@Test
	public void postsAlternatingOnBothNodesAllStored() throws Exception {
		for (int i = 0; i < 100; i++) {
			// Even i posts to coda5 through node1 and odd i posts to coda6 through node2, 50 each,
			// so the two nodes take locks on two queues in turn.
			nodes.post(i % 2 == 0 ? "node1" : "node2", i % 2 == 0 ? "coda5" : "coda6", "ciao a tutti! " + i);
		}
		for (String queue : new String[] { "coda5", "coda6" }) {
			List ids = nodes.waitForIds("node1", queue, 50);
			assertEquals(50, ids.size());
			assertEquals(ids, nodes.waitForIds("node2", queue, 50));
		}
	}

	@Test
	public void deleteMessageAndQueueOnEveryNode() throws Exception {
		nodes.post("node1", "aaa", "first");
		nodes.post("node1", "aaa", "second");
		nodes.post("node1", "bbb", "kept");
		List ids = nodes.waitForIds("node2", "aaa", 2);
		nodes.waitForIds("node2", "bbb", 1);
		// The delete is asked of node2 for a message posted through node1. subList(1, 2) is the
		// second id, which must remain on both nodes.
		assertEquals("ok", nodes.ask("node2", "user_delete_message", "aaa", (String) ids.get(0)).getType());
		assertEquals(ids.subList(1, 2), nodes.waitForIds("node1", "aaa", 1));
		assertEquals(ids.subList(1, 2), nodes.waitForIds("node2", "aaa", 1));

		assertEquals("ok", nodes.ask("node1", "user_delete_queue", "aaa", "").getType());
		assertTrue(nodes.waitForIds("node1", "aaa", 0).isEmpty());
		assertTrue(nodes.waitForIds("node2", "aaa", 0).isEmpty());
		// Deleting queue aaa must leave queue bbb and its message untouched.
		assertEquals(1, nodes.ids("node2", "bbb").size());
	}

	@Test
	public void badRequestsFail() throws Exception {
		// An unknown request type is answered with failure "Bad request", and so is a get of an id
		// that does not exist.
		Message answer = nodes.ask("node1", "user_shout", "aaa", "");
		assertEquals("failure", answer.getType());
		assertEquals("Bad request", answer.getBody());
		assertEquals("failure", nodes.ask("node2", "user_get_message", "aaa", "no-such-id").getType());
	}
}
