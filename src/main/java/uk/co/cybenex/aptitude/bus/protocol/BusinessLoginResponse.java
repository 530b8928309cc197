/*
 * Server reply to a business login that holds only a SecurityContext, read as a nested message and
 * written back with the serializer's message write.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidMessageClass;

/**
 * Response of the server related to a business login request
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BusinessLoginResponse")
public class BusinessLoginResponse implements IMessage {
	private SecurityContext securityContext;

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
	{
		try {
			// readMessage picks the class from the stream, so any message other than a
			// SecurityContext fails here with ClassCastException.
			securityContext = (SecurityContext) deserializer.readMessage(timeout);
		} catch (ClassNotFoundException e) {
			// An unknown class is reported as InvalidMessageClass, which is why read declares no
			// ClassNotFoundException, unlike the other messages.
			throw new InvalidMessageClass();
		}
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		serializer.write(securityContext, timeout);
	}

	public SecurityContext getSecurityContext()
	{
		return securityContext;
	}

	public void setSecurityContext(SecurityContext securityContext)
	{
		this.securityContext = securityContext;
	}
}
