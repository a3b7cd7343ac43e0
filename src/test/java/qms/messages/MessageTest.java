/*
 * Checks that messages survive conversion to XML text and back, including a message carried as
 * another message's body. Also checks that the decoder throws IOException for malformed XML and
 * for a document type declaration.
 */
package qms.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class MessageTest {

	@Test
	public void xmlFormComesBackEqual() throws IOException {
		// The body mixes XML special characters, CRLF, an accented letter and a surrogate pair, so
		// escaping must keep every character exactly.
		Message inner = new Message("user", "system", "q", "user_msg", "a < b && \"c\" > d\r\n\u00e8 \ud83d\ude00");
		Message outer = new Message("node1", "node2", "q", "queue_post_message", inner.toString());
		// Decodes twice: first the outer message, then its body, which holds the inner message's
		// XML.
		Message back = MessageFactory.decodeMessage(MessageFactory.decodeMessage(outer.toString()).getBody());
		assertEquals(inner.toString(), back.toString());
		assertEquals(inner.getBody(), back.getBody());
		assertEquals(inner.getId(), back.getId());
		assertEquals(inner.getCreationTimeStamp(), back.getCreationTimeStamp());
	}

	@Test
	public void notXmlOrDocumentTypeIsRefused() {
		String[] refused = { "<message><body>unclosed</message>",
				"<!DOCTYPE message [<!ENTITY b \"hello\">]><message><body>&b;</body></message>" };
		for (int i = 0; i < refused.length; i++) {
			try {
				MessageFactory.decodeMessage(refused[i]);
				fail(refused[i]);
			} catch (IOException expected) {
			}
		}
	}
}
