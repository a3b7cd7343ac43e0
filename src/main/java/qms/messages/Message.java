/*
 * Holds a message's addressing, type, body, id, creation time and delivery listener, and converts
 * it to XML and back. Both constructors run update(), so a parsed message starts with a fresh id
 * and time stamp, which the Document constructor then replaces with any non-empty values it finds.
 * copy() keeps the id, time stamp and listener, while update() replaces the first two.
 */
package qms.messages;

import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A QMS message: what travels between the nodes, what the users send and
 * what the queues hold. Its XML form (toString()) is read back by
 * <tt>new Message(Document)</tt>:
 * 
 * <pre>
 * &lt;message&gt;
 *   &lt;id&gt;...&lt;/id&gt; &lt;sender&gt;...&lt;/sender&gt; &lt;recipient&gt;...&lt;/recipient&gt;
 *   &lt;queue&gt;...&lt;/queue&gt; &lt;type&gt;...&lt;/type&gt; &lt;timestamp&gt;...&lt;/timestamp&gt;
 *   &lt;body&gt;...&lt;/body&gt;
 * &lt;/message&gt;
 * </pre>
 * 
 * A missing id or time stamp is given a new one.
 */
public class Message {
	/**
	 * One generator is shared by all messages, and its values form the second half of each id.
	 */
	protected static Random random = new Random();

	protected String id;
	protected String sender;
	protected String recipient;
	protected String queueId;
	protected String type;
	protected String body;
	protected long creation_time_stamp;
	protected MessageListener listener;

	public Message(String sender, String recipient, String queueId, String type, String body) {
		this.sender = sender;
		this.recipient = recipient;
		this.queueId = queueId;
		this.type = type;
		this.body = body;
		update();
	}

	public Message(Document doc) {
		this(getText(doc, "sender"), getText(doc, "recipient"), getText(doc, "queue"), getText(doc, "type"), getText(doc, "body"));
		String given_id = getText(doc, "id");
		String given_time_stamp = getText(doc, "timestamp");
		// An empty tag, like a missing one, keeps the fresh value from update().
		if (given_id.length() > 0) {
			id = given_id;
		}
		if (given_time_stamp.length() > 0) {
			// A non-numeric time stamp makes parseLong throw NumberFormatException.
			creation_time_stamp = Long.parseLong(given_time_stamp);
		}
	}

	protected static String getText(Document doc, String tag) {
		NodeList elements = doc.getElementsByTagName(tag);
		if (elements.getLength() == 0) {
			return "";
		}
		// Only the first matching element counts, and getTextContent joins the text of all its
		// descendants.
		return elements.item(0).getTextContent();
	}

	/** Gives the message a new id, unique in the group, and a new time stamp */
	public void update() {
		// Masking clears the sign bit, so the random part never has a minus sign and the dash
		// stays the only separator; a time of 1000 ms would give the prefix "rs".
		id = Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		creation_time_stamp = System.currentTimeMillis();
	}

	public Message copy() {
		Message copy = new Message(sender, recipient, queueId, type, body);
		copy.id = id;
		copy.creation_time_stamp = creation_time_stamp;
		// The copy reports to the same listener object as the original.
		copy.listener = listener;
		return copy;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public void notifyListener(boolean success) {
		if (listener != null) {
			listener.notifyMessageDelivered(this, success);
		}
	}

	public String getId() {
		return id;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getQueueId() {
		return queueId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getCreationTimeStamp() {
		return creation_time_stamp;
	}

	/** The XML form of the message, in plain ASCII */
	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message>\n"
				+ element("id", id)
				+ element("sender", sender)
				+ element("recipient", recipient)
				+ element("queue", queueId)
				+ element("type", type)
				+ element("timestamp", String.valueOf(creation_time_stamp))
				+ element("body", body)
				+ "</message>\n";
	}

	protected static String element(String tag, String text) {
		StringBuffer result = new StringBuffer("<" + tag + ">");
		// Steps by code point, so a character outside the BMP such as U+1F600 becomes the single
		// reference &#128512; rather than two surrogates; null text yields an empty element, which
		// is read back as "".
		for (int i = 0; text != null && i < text.length(); i += Character.charCount(text.codePointAt(i))) {
			int c = text.codePointAt(i);
			if (c == '<') {
				result.append("&lt;");
			} else if (c == '>') {
				result.append("&gt;");
			} else if (c == '&') {
				result.append("&amp;");
			} else if (c == '\r' || c > 126) {
				result.append("&#" + c + ";");
			} else {
				result.append((char) c);
			}
		}
		return result.append("</" + tag + ">\n").toString();
	}
}
