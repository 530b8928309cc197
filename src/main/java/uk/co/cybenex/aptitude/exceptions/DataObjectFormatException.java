package uk.co.cybenex.aptitude.exceptions;

/**
 * Exception thrown when the format provided to a definition file for a data object is
 * invalid. This can cause a serious problem in the processing of the provided information
 * and thus cause the application to behave incorrectly.
 *
 */
public class DataObjectFormatException extends Exception {

	/**
	 * Default constructor. Create a new format exception and set up the error
	 * message accordingly.
	 */
	public DataObjectFormatException() {
		// The message is fixed, so the exception carries no detail about which file or element
		// failed.
		super("The provided Data Object XML is in invalid format.");
	}
}
