package uk.co.cybenex.aptitude.serialization.exceptions;

import java.io.IOException;

/**
 * Thrown when an IO operation fails with invalid message class received.
 */
public class InvalidMessageClass extends IOException {
	/**
	 * Subclass of IOException, so callers that catch IOException also handle it.
	 */
	private static final long serialVersionUID = -1201230116906202781L;
}
