/*
 * Checked login failure holding a reason and an optional detail message. The exception text is the
 * reason alone, or the reason, a colon and the detail when the detail is not null. A null reason
 * throws NullPointerException while the text is built.
 */
package uk.co.cybenex.aptitude.bus.protocol.exceptions;

import uk.co.cybenex.aptitude.bus.protocol.LoginErrorReason;

public class BusinessLoginException extends Exception {
	private static final long	serialVersionUID	= 0L;

	private LoginErrorReason	errorReason;
	private String				errorMessage;

	public BusinessLoginException(	LoginErrorReason errorReason,
									String errorMessage) {
		super(	errorReason.toString()
							+ (errorMessage == null ? "" : ": " + errorMessage));
		this.errorReason = errorReason;
		this.errorMessage = errorMessage;
	}


	public String getErrorMessage() {
		return errorMessage;
	}


	public LoginErrorReason getErrorReason() {
		return errorReason;
	}
	
}
