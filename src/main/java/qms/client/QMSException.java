/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package qms.client;

public class QMSException extends Exception {
	public QMSException(String msg) {
		super(msg);
	}

	public QMSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
