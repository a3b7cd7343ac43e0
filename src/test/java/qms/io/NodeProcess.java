/*
 * Starts NodeServer as a child process, using the running JVM's java and the location NodeServer
 * was loaded from as its classpath, and writes its output to target/NAME-PORT.log. The constructor
 * returns only once the last named node answers a request. post goes through QMSClient. ask sends
 * a raw Message to a UserInterface and decodes the answer. ids reads the user_list_messages body
 * as one id per line.
 */
package qms.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qms.client.QMSClient;
import qms.messages.Message;
import qms.messages.MessageFactory;

/**
 * Test helper: runs qms.io.NodeServer in a process of its own on a free port,
 * as a user starts it, types its commands and sends it user requests.
 */
public class NodeProcess {
	final int port;
	final Process process;

	NodeProcess(String... names) throws Exception {
		// Port 0 gets a free port from the system. The socket is closed at the end of the try, so
		// the child can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(NodeServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"qms.io.NodeServer", String.valueOf(port)));
		command.addAll(Arrays.asList(names));
		process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target", names[0] + "-" + port + ".log")).start();
		// A JOIN URL, if given, is the last argument, so the last node is the one before it: for
		// ("node3", URL) this waits on node3. startNode opens UserInterface only after joining, so
		// an answer means every node is up.
		String last = names[names.length - 1].contains("://") ? names[names.length - 2] : names[names.length - 1];
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try {
				ids(last, "any");
				return;
			} catch (IOException notYet) {
				// The loop polls every 100 ms and gives up after 30 seconds, or at once if the
				// child has died, by rethrowing the last error.
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw notYet;
				}
			}
		}
	}

	String accessPoint(String node) {
		return "http://localhost:" + port + "/" + node + "/NodeAccessPoint";
	}

	void type(String line) throws Exception {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
		// A command gets no answer, so the one-second pause gives the node time to act on it.
		Thread.sleep(1000);
	}

	void post(String node, String queue, String body) throws Exception {
		QMSClient client = new QMSClient();
		client.setAccessPoint(new URL("http://localhost:" + port + "/" + node + "/UserInterface"));
		client.postMessage("tester", queue, body);
	}

	Message ask(String node, String type, String queue, String body) throws IOException {
		URL ui = new URL("http://localhost:" + port + "/" + node + "/UserInterface");
		return MessageFactory.decodeMessage(Messenger.post(ui, new Message("tester", "system", queue, type, body).toString()));
	}

	List<String> ids(String node, String queue) throws IOException {
		String list = ask(node, "user_list_messages", queue, "").getBody().trim();
		// "".split gives one empty element, so an empty body is turned into an empty list here.
		return list.isEmpty() ? new ArrayList<String>() : Arrays.asList(list.split("\n"));
	}

	/** The ids listed once the queue holds count messages, or after 30 seconds */
	List<String> waitForIds(String node, String queue, int count) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The list is returned even if count was never reached, so callers assert its size.
		while (ids(node, queue).size() != count && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return ids(node, queue);
	}

	void stop() {
		process.destroyForcibly();
	}
}
