package qms.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import qms.group.Group;
import qms.group.Node;
import qms.messages.Message;
import qms.messages.MessageFactory;
import qms.queue.Controller;

/**
 * Starts QMS nodes: <tt>java qms.io.NodeServer PORT NAME [NAME...] [JOIN]</tt>.
 * One HTTP server on PORT serves each node NAME at
 * <tt>/NAME/NodeAccessPoint</tt> (messages between nodes) and
 * <tt>/NAME/UserInterface</tt> (user requests). Each node is loaded by a class
 * loader of its own, as a servlet container loads each web application, since
 * Controller and Node keep the local node in statics. The first node joins
 * the group of JOIN, the URL of a running node's NodeAccessPoint, if given,
 * else it founds a group; the other nodes join the first. Then it reads the
 * commands <tt>NAME leave</tt> and <tt>NAME ban NODE</tt> from the standard
 * input.
 */
public class NodeServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: java qms.io.NodeServer PORT NAME [NAME...] [JOIN]");
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String join = null;
		for (int i = 1; i < args.length; i++) {
			if (args[i].indexOf("://") >= 0) {
				join = args[i];
			}
		}
		URL classes = NodeServer.class.getProtectionDomain().getCodeSource().getLocation();
		Map nodes = new HashMap();
		for (int i = 1; i < args.length; i++) {
			if (args[i].indexOf("://") < 0) {
				ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
				Class node = loader.loadClass(NodeServer.class.getName());
				// the nodes after the first join the first
				join = (String) node.getMethod("startNode", new Class[] { HttpServer.class, String.class, String.class })
						.invoke(null, new Object[] { server, args[i], join });
				nodes.put(args[i], node);
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			Class node = (Class) nodes.get(words[0]);
			if (node == null) {
				System.out.println("Commands: NAME leave, NAME ban NODE; NAME is one of " + nodes.keySet());
			} else {
				node.getMethod("command", new Class[] { String[].class }).invoke(null, new Object[] { words });
			}
		}
	}

	/**
	 * Starts the local node of this class loader; it founds a group if join
	 * is null, else it joins the group of that access point, and this returns
	 * once it has joined.
	 * 
	 * @return the URL of the node's NodeAccessPoint
	 */
	public static String startNode(HttpServer server, String name, String join) throws Exception {
		String prefix = "http://localhost:" + server.getAddress().getPort() + "/" + name;
		Node local = new Node();
		local.setName(name);
		local.setAccessPoint(new URL(prefix + "/NodeAccessPoint"));
		Group group = new Group();
		group.add(local);
		Node.setLocalNode(local);
		Controller.createLocalInstance(group);
		final Controller controller = Controller.getLocalInstance();
		final NodeAccessPoint access_point = new NodeAccessPoint(controller);
		Node.setLocalAccessPoint(access_point);
		server.createContext("/" + name + "/NodeAccessPoint", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Message m = receive(exchange);
				if (m != null) {
					access_point.messageReceived(m);
					answer(exchange, 200, "");
				}
			}
		});
		if (join != null) {
			System.out.println(name + " joining " + join);
			controller.requestJoin(join);
			while (controller.isFreezed()) {
				Thread.sleep(100);
			}
		}
		server.createContext("/" + name + "/UserInterface", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Message m = receive(exchange);
				if (m != null) {
					answer(exchange, 200, controller.userMessageReceived(m).toString());
				}
			}
		});
		System.out.println(name + " ready at " + prefix + "/UserInterface");
		return local.getAccessPoint().toString();
	}

	/** Runs a command typed for the local node: leave, or ban NODE */
	public static void command(String[] words) {
		Controller controller = Controller.getLocalInstance();
		if (words.length == 2 && words[1].equals("leave")) {
			controller.leaveGroup();
		} else if (words.length == 3 && words[1].equals("ban")) {
			controller.banNode(controller.getGroup().lookupNode(words[2]));
		} else {
			System.out.println("Commands: NAME leave, NAME ban NODE");
		}
	}

	/** Decodes the POSTed message; null, and 400 answered, if it is not one */
	protected static Message receive(HttpExchange exchange) throws IOException {
		InputStream body = exchange.getRequestBody();
		try {
			return MessageFactory.decodeMessage(body);
		} catch (IOException e) {
			answer(exchange, 400, e.getMessage());
			return null;
		} finally {
			body.close();
		}
	}

	protected static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
