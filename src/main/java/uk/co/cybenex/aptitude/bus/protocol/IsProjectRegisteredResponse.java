/*
 * Server answer to a project registration query, carried as a single boolean.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Server response on whether or not the requested project is registered
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.IsProjectRegisteredResponse")
public class IsProjectRegisteredResponse implements IMessage {
	/**
	 * No setter exists, so only read changes this field; a new instance holds false, and write
	 * sends false until read has run.
	 */
	private boolean registered;

	public boolean isRegistered()
	{
		return registered;
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		// Exactly one boolean is read, matching the single value write sends.
		this.registered = deserializer.readBool(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		serializer.write(registered, timeout);
	}
}
