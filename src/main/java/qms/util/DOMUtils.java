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
	 * stream does not hold a well formed document, or declares a document
	 * type (messages never do: this keeps out external entities).
	 */
	public static Document parseStream(InputStream input) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature any DOCTYPE makes parse throw SAXException. A parser without the
			// feature throws ParserConfigurationException, and that also ends in IOException, so
			// nothing is parsed without the check.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(input);
		} catch (SAXException e) {
			// Callers only deal with IOException, whatever the cause.
			throw new IOException("Not a valid XML document: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.toString());
		}
	}
}
