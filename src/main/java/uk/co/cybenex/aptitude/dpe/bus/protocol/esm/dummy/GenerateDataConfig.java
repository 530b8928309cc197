/*
 * Empty message registered under its own message id: the constructor, read and write all do
 * nothing, so an instance holds no state and neither consumes nor produces any bytes on the
 * serialization stream.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.dummy;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "datagenerator::IGenerateDataConfig")
public class GenerateDataConfig implements IMessage
{
	
	public GenerateDataConfig()
	{
		
	}

	/**
	 * Reads nothing, so the deserializer is left positioned where it was when this message began.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException 
	{
		
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException 
	{
		
	}
}
