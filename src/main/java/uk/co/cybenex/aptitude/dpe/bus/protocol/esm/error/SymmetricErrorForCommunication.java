/*
 * Error decoded from the stream by a static factory: a stage code, an error code, a description,
 * and then two optional parts. Each optional part is preceded by a bool flag that says whether it
 * is present. The class has no write, and its fields are reachable only through getters.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;

public class SymmetricErrorForCommunication 
{
	private ErrorStage stage;
	private ErrorCode code;
	private String description;
	private Reference refernce;
	private ErrorDetails details;

	public SymmetricErrorForCommunication() 
	{
		super();
	}

	public static SymmetricErrorForCommunication read(IDeserializer deserializer, Date timeout) throws TimeoutException, 
	IOException, ClassNotFoundException 
	{
		SymmetricErrorForCommunication error = new SymmetricErrorForCommunication();

		// An unknown stage code leaves stage null, because ErrorStage.getByMnemonic returns null
		// when nothing matches.
		error.stage = ErrorStage.getByMnemonic(deserializer.readInt(timeout));
		error.code = ErrorCode.getByMnemonic(deserializer.readInt(timeout));
		error.description = deserializer.readString(timeout);
		// The presence flag must be consumed even when it is false; a false flag leaves refernce
		// null and reads nothing more for it.
		if (deserializer.readBool(timeout)) {
			error.refernce = new Reference();
			error.refernce.read(deserializer, timeout);
		}
		// The details flag comes after the reference, if one is present, so the two optional parts
		// are read in a fixed order.
		if (deserializer.readBool(timeout)) {
			error.details = ErrorDetails.read(deserializer, timeout);
		}

		return error;
	}

	public ErrorStage getStage() 
	{
		return stage;
	}

	public ErrorCode getCode() 
	{
		return code;
	}

	public String getDescription() 
	{
		return description;
	}

	public Reference getRefernce() 
	{
		return refernce;
	}

	public ErrorDetails getDetails() 
	{
		return details;
	}

}
