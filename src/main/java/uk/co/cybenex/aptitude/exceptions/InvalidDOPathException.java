package uk.co.cybenex.aptitude.exceptions;

import uk.co.cybenex.aptitude.data.dataobject.DataObject;

/**
 * Exception to be triggered when trying to access a Data Object's sub-elements in an invalid or
 * incorrect way.
 *
 */
public class InvalidDOPathException extends Exception {

	/**
	 * Invoke the super constructor with the correct message.
	 *
	 * @param message Text associated with this exception. Describes the problem.
	 */
	protected InvalidDOPathException(String message) {
		super(message);
	}

	/**
	 * Construct a new exception based on the information we have about a Data Object, path
	 * supplied to a value in the Data Object and details of the problem.
	 *
	 * @param dataObject Data Object being traversed.
	 * @param path Complete path supplied in input.
	 */
	public InvalidDOPathException(DataObject dataObject, String path) {
		super("Following path '" + path + "' is incorrect for DataObject " + dataObject.getName());
	}
}
