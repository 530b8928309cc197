/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package uk.co.cybenex.aptitude.bus.protocol.exceptions;

public class BusServerException extends Exception {
	private static final long	serialVersionUID	= 0L;

	public BusServerException(String errorMessage) {
		super(errorMessage);
	}
}
