package uk.co.cybenex.aptitude.exceptions;

/**
 * Inherits the protected single-message constructor, so the reason text is used as the message
 * unchanged.
 */
public class InvalidXMLObjectTypeException extends MalformedXMLException {

	/**
	 * Create a new exception with the supplied message.
	 *
	 * @param reason Explanation for the error.
	 */
	public InvalidXMLObjectTypeException(String reason) {
		super(reason);
	}
}
