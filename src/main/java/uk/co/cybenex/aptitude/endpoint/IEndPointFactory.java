package uk.co.cybenex.aptitude.endpoint;

import org.jdom.Element;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;

/**
 * Provide a method for creating an end point from an XML definition.
 */
public interface IEndPointFactory {

	/** The name of the XML element for this factory.
	 *
	 * @return XML element name where this end point is defined
	 */
	public String getXmlName();

	/** Create a bus endpoint for this type.
	 *
	 * @param epElement XML element describing the end point
	 * @return The created end point
	 * @throws MalformedXMLException If the element lacks required data
	 */
	public IEndPoint create(Element epElement) throws MalformedXMLException;
}
