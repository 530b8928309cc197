package uk.co.cybenex.aptitude.exceptions;

import org.jdom.Element;

import uk.co.cybenex.aptitude.xml.XMLHelper;

/**
 * Extend the XML exception to account for incorrect nodes.
 *
 * This type of exception will be thrown when an XML node does not have correct
 * children, i.e. when a specific node does not have some element.
 */
public class MalformedXMLNoChildrenException extends MalformedXMLException {

	/**
	 * Constructor that returns a generic message, no educated guess
	 * about what is wrong.
	 *
	 * @param node The node that cannot be iterated further.
	 */
	public MalformedXMLNoChildrenException(Element node) {
		// Only the parent's path is reported; this form does not name the missing child.
		super("Following node does not have required child node '" + XMLHelper.xmlPath(node) + "'");
	}

	/**
	 * Constructor that allows for advanced and more detailed
	 * specification of what information is missing.
	 *
	 * @param node Current XML element in search for a specific child.
	 * @param name Name of the expected child.
	 * @param index The offset reference to a specific element to be found.
	 */
	public MalformedXMLNoChildrenException(Element node, String name,
			int index) {
		super("Following node does not have required child node '" + XMLHelper.xmlPath(node)
				+ "', child = '" + name + "', index = " + index);
	}

}
