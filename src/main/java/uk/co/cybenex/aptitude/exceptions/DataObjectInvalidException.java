package uk.co.cybenex.aptitude.exceptions;

/**
 * This exception is thrown in case the provided, or used, Data Objects in the context are
 * found to be invalid. This can occur by either a Data Object not being found (null value) or a
 * Data Object being empty (no sub data present).
 *
 */
public class DataObjectInvalidException extends Exception {

	/** Automatically added */
	private static final long serialVersionUID = 0L;

	/**
	 * This constructor is normally used to provide a generic message about the invalidity of the
	 * Data Object in question.
	 */
	public DataObjectInvalidException() {
		// The generic message does not say whether the object was missing or had no sub data.
		super("The provided Data Object definition is invalid.");
	}

	/**
	 * Explicitly provide a custom message to describe the error happening in the context
	 * where this exception was called.
	 *
	 * @param message Custom, explicit, message.
	 */
	public DataObjectInvalidException(String message) {
		super(message);
	}
}
