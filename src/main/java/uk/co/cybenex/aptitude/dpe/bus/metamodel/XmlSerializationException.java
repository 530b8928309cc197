package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

/**
 * Exception thrown when a problem occurred during serialization/deserialization
 * of entity with XML metamodel format. Most of these exceptions will happen due
 * to e.g. incomplete/corrupted data (mostly not possible) or when object type
 * is not supported/supported partially (more likely).
 */
public class XmlSerializationException extends Exception {

	/**
	 * Constructor used when the type of object is unknown/unsupported.
	 * 
	 * @param type
	 *            The type of object.
	 */
	public XmlSerializationException(
			AptitudeProjectElementType type) {
		// The message puts a space after the opening quote before the type name.
		super("Could not find XML serialization/deserialization handler for entity type ' "
				+ type + "'");
	}

	public XmlSerializationException(Throwable t) {
		super("Encountered problem during serialization/deserialization:", t);
	}

    public XmlSerializationException(String string) {
        super(string);
    }
}
