package uk.co.cybenex.aptitude.bus.protocol;

import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Ask the server if the given project folder and name are registered on the server
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.IsProjectRegisteredRequest")
public class IsProjectRegisteredRequest extends RequestBase {
	public IsProjectRegisteredRequest()
	{
	}

	/**
	 * All data travels in base-class fields, so this class needs no read or write of its own.
	 */
	public IsProjectRegisteredRequest(String projectAndFolder, String ipAddress, String sessionId)
	{
		this.setProjectFolnerAndName(projectAndFolder);
		this.setIpAddress(ipAddress);
		this.setSessionId(sessionId);
	}
}
