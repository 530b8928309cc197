package uk.co.cybenex.aptitude.exceptions;

import org.jdom.Element;
import org.jdom.JDOMException;

import uk.co.cybenex.aptitude.xml.XMLHelper;

/**
 * <code>MalformedXMLException</code> is thrown when an expected XML element cannot be found.
 */
public class MalformedXMLException extends Throwable {

	/** Internal use only. */
	protected MalformedXMLException(String cause) {
		super(cause);
	}

	/**
	 * A typical use of this class is to wrap JDOMExceptions and return a more consistent exception for Aptitude.
	 *
	 * @param root The JDOMException thrown that caused this exception.
	 */
	public MalformedXMLException(JDOMException root) {
		super(root);
	}

	/** Constructor.
	 *
	 * @param expected Textual representation of the expected element.
	 * @param currentElement The last element parsed in the XML hierarchy.
	 */
	public MalformedXMLException(String expected, Element currentElement) {
		super("There's no child element '" + expected + "' at current path: " + XMLHelper.xmlPath(currentElement));
	}

	/** Constructor.
	 *
	 * @param expected1 Name of the first expected element.
	 * @param expected2 Name of the alternative expected element.
	 * @param child The last element parsed in the XML hierarchy.
	 */
	public MalformedXMLException(String expected1, String expected2, Element child) {
		super("There's no child element '" + expected1 + "' nor '" + expected2 + "' at current path: " + XMLHelper.xmlPath(child));
	}
}
