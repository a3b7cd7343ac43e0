package qms.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qms.group.Node;
import qms.messages.Message;
import qms.util.Logger;

/** Sends messages over HTTP: each one is POSTed in its XML form */
public class Messenger {

	/**
	 * Sends the message to the node's access point and tells the message's
	 * listener whether it was delivered.
	 * 
	 * @return true if the node took the message
	 */
	public boolean sendMessage(Message m, Node node) {
		boolean success = false;
		try {
			post(node.getAccessPoint(), m.toString());
			success = true;
		} catch (IOException e) {
			Logger.log("Can't send message to " + node + ": " + e);
		}
		// The listener hears of every send, delivered or not, and only after the attempt has
		// ended.
		m.notifyListener(success);
		return success;
	}

	/**
	 * POSTs an XML document to the URL.
	 * 
	 * @return the body of the answer
	 * @throws IOException
	 *             if the URL can't be reached or does not answer 200 OK
	 */
	public static String post(URL url, String xml) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.setDoOutput(true);
		try {
			OutputStream out = connection.getOutputStream();
			out.write(xml.getBytes("UTF-8"));
			// Closing the request body before asking for the answer ends the request;
			// getInputStream throws on an error status, which the catch below handles.
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// The whole answer is decoded at once, so a UTF-8 character split across two reads
			// stays whole.
			return answer.toString("UTF-8");
		} catch (IOException e) {
			// the streams were not closed: let go of the connection's socket
			connection.disconnect();
			throw e;
		}
	}
}
