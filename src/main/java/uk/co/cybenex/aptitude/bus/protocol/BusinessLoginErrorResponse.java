/*
 * Error reply to a business login that reads and writes the inherited error message first, then a
 * login reason encoded as its enum position plus one.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BusinessLoginErrorResponse")
public class BusinessLoginErrorResponse extends GeneralErrorResponse {
	private LoginErrorReason errorReason;

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
	{
		super.read(deserializer, timeout);

		// The wire value is one-based: 1 selects the first LoginErrorReason constant, and 0 or a
		// value above the constant count throws ArrayIndexOutOfBoundsException.
		setErrorReason(LoginErrorReason.values()[deserializer.readInt(timeout) - 1]);
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		super.write(serializer, timeout);
		// Mirrors read, so reordering the LoginErrorReason constants changes which number each
		// reason is sent as.
		serializer.write(this.getErrorReason().ordinal() + 1, timeout);
	}

	/**
	 * Set the reason of the login error
	 *
	 * @param errorReason
	 */
	public void setErrorReason(LoginErrorReason errorReason)
	{
		this.errorReason = errorReason;
	}

	/**
	 * @return the reason of the error
	 */
	public LoginErrorReason getErrorReason()
	{
		return errorReason;
	}
}
