/*
 * Wire form of a schema: a leading version int, then an id and a name. read discards the version
 * it finds, and write always emits version 1 before the same two fields in the same order.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "Cybenex.Aptitude.Metamodel.Execution.CSchema")
public class Schema implements IMessage
{
	private int id;
	private String name;

	public Schema() 
	{
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException 
	{
		// The version is read only to advance the stream; its value does not change how id and
		// name are parsed.
		deserializer.readIntSigned(timeout);
		id = deserializer.readInt(timeout);
		name = deserializer.readString(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException 
	{
		// The fixed version 1 here takes the place of whatever version read skipped.
		serializer.writeSigned(1, timeout);
		serializer.write(id, timeout);
		serializer.write(name, timeout);
	}

	public int getId() 
	{
		return id;
	}

	public void setId(int id) 
	{
		this.id = id;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}
}
