/*
 * Points at a named object within a named project and records the object's kind. read takes two
 * strings and a signed int in order; the kind is decoded through ReferenceObjectType. write emits
 * no bytes at all.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "pcode_item::Reference")
public class Reference implements IMessage 
{
	private String objectName;
	private String projectName;
	private ReferenceObjectType type;

	public Reference() 
	{
		super();
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
		objectName = deserializer.readString(timeout);
		projectName = deserializer.readString(timeout);
		// An unknown kind code maps to NONE, so type is never null once read has run.
		type = ReferenceObjectType.getByMnemonic(deserializer.readIntSigned(timeout));
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException 
	{
	}

	public String getObjectName() 
	{
		return objectName;
	}

	public String getProjectName() 
	{
		return projectName;
	}

	public ReferenceObjectType getType() 
	{
		return type;
	}

}
