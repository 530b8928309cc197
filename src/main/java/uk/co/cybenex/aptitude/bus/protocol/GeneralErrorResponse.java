/*
 * Error reply whose whole payload is one string, the error message.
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
 * Both subclasses in this package call super.read and super.write first, so the message string
 * leads their payloads, ahead of login reasons or execution codes.
 */
@MessageId("Cybenex.Aptitude.ServerInterop.Network.Serialization.GeneralErrorResponse")
public class GeneralErrorResponse implements IMessage {
	private String errorMessage;

	public GeneralErrorResponse()
	{
	}

	public GeneralErrorResponse(String errorMessage)
	{
		this.setErrorMessage(errorMessage);
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
	{
		// Read and write each move exactly one string, so a subclass adding fields must append
		// them after this call.
		this.setErrorMessage(deserializer.readString(timeout));
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		serializer.write(this.getErrorMessage(), timeout);
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
