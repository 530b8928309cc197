package uk.co.cybenex.aptitude.exceptions;

import org.jdom.Element;

import uk.co.cybenex.aptitude.xml.XMLHelper;

/**
 * <code>MalformedXMLAttributeException</code> is thrown when an expected XML
 * attribute cannot be found on an element or cannot be converted.
 */
public class MalformedXMLAttributeException extends MalformedXMLException {

	/**
	 * Constructor.
	 *
	 * @param missingAttr Attribute name that cannot be found.
	 * @param currentElement Current element under inspection.
	 */
	public MalformedXMLAttributeException(String missingAttr, Element currentElement) {
		super("Missing attribute '" + XMLHelper.xmlPath(currentElement) + "." + missingAttr + "'");
	}

	/**
	 * Constructor.
	 *
	 * @param attr Attribute that could not be converted.
	 * @param currentElement The current element under inspection.
	 * @param clazz The type the attribute could not be converted to.
	 */
	public MalformedXMLAttributeException(String attr, Element currentElement, Class<? extends Object> clazz) {
		super("Could not convert attribute '" + XMLHelper.xmlPath(currentElement) + "." + attr + "' to " + clazz.getCanonicalName());
	}
}
