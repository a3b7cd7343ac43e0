package qms.messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

import qms.util.DOMUtils;

public abstract class MessageFactory {

	/**
	 * Permette di decodificare un messaggio QMS da uno stream di input. Se
	 * l'input non contiene un documento XML valido viene lanciata l'eccezione
	 * <tt>IOException</tt>.
	 * 
	 * @param input
	 *            stream contenente il messaggio QMS codificato in formato XML
	 * @return un oggetto <tt>Message</tt> che rappresenta il messaggio
	 *         ricevuto in input
	 * @throws IOException
	 *             in caso l'input non faccia riferimento ad un documento XML
	 *             valido.
	 */
	public static Message decodeMessage(InputStream input) throws IOException {
		Document doc = DOMUtils.parseStream(input);
		return new Message(doc);
	}

	/**
	 * Permette di decodificare un messaggio QMS da una stringa. Se la stringa
	 * non contiene un documento XML valido viene lanciata l'eccezione
	 * <tt>IOException</tt>.
	 * 
	 * @param xml
	 *            <tt>String</tt> contenente il messaggio QMS codificato in
	 *            formato XML
	 * @return un oggetto <tt>Message</tt> che rappresenta il messaggio
	 *         ricevuto in input
	 * @throws IOException
	 *             in caso l'input non faccia riferimento ad un documento XML
	 *             valido.
	 */
	public static Message decodeMessage(String xml) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
		return decodeMessage(in);
	}

}
