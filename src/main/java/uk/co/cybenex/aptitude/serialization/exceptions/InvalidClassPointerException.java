package uk.co.cybenex.aptitude.serialization.exceptions;

import java.io.IOException;

/**
 * Thrown when an IO operation fails with invalid pointer to class received.
 */
public class InvalidClassPointerException extends IOException {
	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -5496665850592939373L;

	public InvalidClassPointerException(String cause){
		super(cause);
	}

	/**
	 * For the case where no detail message is available.
	 */
	public InvalidClassPointerException(){
	}
}
