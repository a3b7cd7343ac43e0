package qms.client;

import java.io.IOException;
import java.net.URL;

import qms.io.Messenger;
import qms.messages.Message;
import qms.messages.MessageFactory;

/** Posts messages to a QMS node through its UserInterface */
public class QMSClient {
	protected URL access_point;

	/** @param sap the URL of a node's UserInterface */
	public void setAccessPoint(URL sap) {
		access_point = sap;
	}

	/** Posts a message with the given body to the queue, on behalf of user */
	public void postMessage(String user, String queueId, String body) throws QMSException {
		Message request = new Message(user, "system", queueId, "user_post_message", body);
		Message answer;
		try {
			answer = MessageFactory.decodeMessage(Messenger.post(access_point, request.toString()));
		} catch (IOException e) {
			throw new QMSException("Can't post to " + access_point, e);
		}
		if (answer.getType().equals("failure")) {
			throw new QMSException(answer.getBody());
		}
	}
}
