package uk.co.cybenex.aptitude.bus.protocol;

import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Logout from current bus session ID
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BusinessLogoutRequest")
public class BusinessLogoutRequest extends RequestBase {
	/**
	 * No body of its own; only the base request fields are sent.
	 */
	public BusinessLogoutRequest()
	{
	}
}
