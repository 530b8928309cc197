package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import java.util.List;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;

/**
 * Implementation of this interface allows object of type T to be deserialized
 * from its XML representation, stored in Aptitude servers. Both deserialization
 * of whole object (with body) and object header only are supported.
 */
public interface IXMLMetamodelDeserializer<T extends AptitudeProjectElement> {

	/**
	 * Performs deserialization of whole object from its XML representation,
	 * stored in Aptitude servers.
	 * 
	 * @param xml
	 *            An XML representation of the object.
	 * @param id
	 *            The object identifier.
	 * @return The whole object representation.
	 * @throws XmlSerializationException
	 *             When the deserialization was impossible due to data
	 *             corruption or serialization implementation problem.
	 */
	T deserialize(final String xml, final AptitudeProjectElementId id)
			throws XmlSerializationException;

	/**
	 * Performs deserialization of the object header only. Aptitudes API allows
	 * the object header to be separated from its remaining, XML body, so the
	 * deserialization of the whole document is not always needed. The header
	 * serves as a source of some basic metadata.
	 * 
	 * @param object
	 *            The object to fill in.
	 * @param namespaceUri
	 *            The XML namespace URI.
	 * @throws XmlSerializationException
	 *             When the deserialization was impossible due to data
	 *             corruption or serialization implementation problem.
	 */
	void deserialize(final T object, final String namespaceUri)
			throws XmlSerializationException;

	/**
	 * Elements this object refers to, which must be resolved before finishDeserialization is
	 * called.
	 */
	List<AptitudeProjectElement> getDependsOn();

	/**
	 * Completes deserialization once the referenced elements in the given list are available,
	 * typically to bind references to them.
	 */
	void finishDeserialization(List<AptitudeProjectElement> map)
			throws XmlSerializationException;

}
