/*
 * Success reply with no payload: read and write do nothing, so receiving this message type is
 * itself the result.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.ServerInterop.Network.Serialization.GeneralSuccessResponse")
public class GeneralSuccessResponse implements IMessage {

	/**
	 * Both methods are empty, so an instance carries no state and any two instances serialize
	 * identically.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
	{
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
	}
}
