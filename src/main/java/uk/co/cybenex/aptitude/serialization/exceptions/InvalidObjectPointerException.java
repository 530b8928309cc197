package uk.co.cybenex.aptitude.serialization.exceptions;

import java.io.IOException;

/**
 * Thrown when an IO operation fails with invalid object pointer received.
 */
public class InvalidObjectPointerException extends IOException {
	/**
	 * Also an IOException, so it is handled by the same catch clauses as stream failures.
	 */
	private static final long serialVersionUID = -3528871369343422201L;
}
