package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import org.jdom.Element;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;

/**
 * Implementation of this interface allows object of type T to be serialized to
 * XML format, consistent with format used by Aptitude servers.
 */
public interface IXMLMetamodelSerializer< T extends AptitudeProjectElement > {

	/**
	 * Performs serialization of the object to an XML serialization format,
	 * being a part of the full Aptitude XML serialization format. No
	 * intermediate, root or other tags are generated.
	 * 
	 * @param metamodelElement
	 *            The object of type T that is to be serialized
	 * @return The object serialized to XML format.
	 * @throws XmlSerializationException
	 *             When the serialization was impossible due to data corruption.
	 *             Probably not possible, but depending on implementation.
	 */
	Element serializeToXmlElement(T metamodelElement)
	throws XmlSerializationException;

	/**
	 * Performs serialization of the object to an XML serialization format as at
	 * serializeToXmlElement but returns the serialized form as a string, ready
	 * to e.g. save to disk.
	 * 
	 * @param metamodelElement
	 *            The object of type T that is to be serialized
	 * @return The object serialized to XML format in an accessible string.
	 * @throws XmlSerializationException
	 *             When the serialization was impossible due to data corruption.
	 *             Probably not possible, but depending on implementation.
	 */
	String serialize( T metamodelElement )
	throws XmlSerializationException;
	
	/**
	 * Serializes the object to full Aptitude metamodel entity representation, 
	 * with all management headers, project id, etc.

	 * @param element  The object of type T that is to be serialized
	 * @return Serialized object in metamodel format
	 * @throws XmlSerializationException  When the serialization was impossible due to data corruption.
	 *             Probably not possible, but depending on implementation.
	 */
	String serializeToFullMetamodel(T element)
	throws XmlSerializationException;
}
