package uk.co.cybenex.aptitude.exceptions;

/**
 * Handle scenarios in which a Data Object refers to a value of another object created with
 * the source-reference tag in the XML definition file, yet such tag references to another object
 * that is not created at all.
 *
 */
public class MissingObjectReferenceException extends MalformedXMLException {

	/**
	 * Constructor used to construct a correct message for the error being gathered and thrown.
	 *
	 * @param missingReference Name of the reference object.
	 */
	public MissingObjectReferenceException(String missingReference) {
		super("Could not find reference object '" + missingReference
				+ "' in XML definition file");
	}

}
