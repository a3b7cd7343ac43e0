package qms.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DOMUtils {
	/**
	 * Reads an XML document from the stream; <tt>IOException</tt> if the
	 * stream does not hold a well formed document.
	 */
	public static Document parseStream(InputStream input) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} catch (SAXException e) {
			throw new IOException("Not a valid XML document: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.toString());
		}
	}
}
