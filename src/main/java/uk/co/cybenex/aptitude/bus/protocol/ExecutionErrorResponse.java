package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Failure to run a service on the bus
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.ExecutionErrorResponse")
public class ExecutionErrorResponse extends GeneralErrorResponse {

	private boolean isHard;
	private int errorCode;

	/**
	 * The base error message comes first on the wire, then the hard flag, then the code.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
	{
		super.read(deserializer, timeout);

		setHard(deserializer.readBool(timeout));
		setErrorCode(deserializer.readInt(timeout));
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		super.write(serializer, timeout);

		serializer.write(isHard(), timeout);
		serializer.write(getErrorCode(), timeout);
	}

	/**
	 * Set if the error is hard or not
	 *
	 * @param isHard
	 */
	public void setHard(boolean isHard)
	{
		this.isHard = isHard;
	}

	/**
	 * @return true if the error is hard
	 */
	public boolean isHard()
	{
		return isHard;
	}

	/**
	 * Set the error code
	 *
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}
