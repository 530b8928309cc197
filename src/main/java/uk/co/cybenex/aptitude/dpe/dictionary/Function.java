/*
 * Metadata message describing one function: its name, category, description, return type,
 * assignment flag and typed arguments. read populates the object by decoding fields in a fixed
 * order and mapping integer codes to AttributeType and FunctionCategory. Equality and hashing use
 * the name alone, and toString prints a one-line signature followed by the description.
 */
package uk.co.cybenex.aptitude.dpe.dictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.data.AttributeType;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.Function")
/**
 * Definicja funkcji zawierającej metadane:
 * <ul>
 * <li><code>name</code></li>
 * <li><code>category</code></li>
 * <li><code>description</code></li>
 * <li><code>returnType</code></li>
 * <li><code>assignment</code></li>
 * <li><code>arguments</code></li> argumenty z ich nazwami i typami
 * </ul>
 */
public class Function implements IMessage
{
	private String name;
	private FunctionCategory category;
	private String description;
	private AttributeType returnType = AttributeType.UNDEFINED;
	private boolean assignment;
	private List<FunctionArgument> arguments = new ArrayList<FunctionArgument>();

	public String getName()
	{
		return name;
	}

	public FunctionCategory getCategory()
	{
		return category;
	}

	public String getDescription()
	{
		return description;
	}

	public AttributeType getReturnType()
	{
		return returnType;
	}

	public List<FunctionArgument> getArguments()
	{
		return arguments;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Function)
		{
			Function second = (Function) obj;
			// Two functions with the same name are equal regardless of their arguments or return
			// type.
			return name.equals(second.name);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// A null name hashes to 0, matching the name-only equality above.
		return name == null ? 0 : name.hashCode();
	}

	public boolean isAssignment()
	{
		return assignment;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(returnType.prettyString()).append(" ").append(name).append("(");
		for (FunctionArgument arg : getArguments())
		{
			builder.append(arg.getType().prettyString()).append(" ").append(arg.getName());
			// The comma goes after every argument except the one whose first index is the last
			// position, e.g. "a, b" for two arguments.
			if (getArguments().indexOf(arg) != getArguments().size() - 1)
			{
				builder.append(", ");
			}
		}
		builder.append(") -- ");
		builder.append(description);
		return builder.toString();
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		this.name = deserializer.readString(timeout);
		returnType = AttributeType.getFromMnemonic(deserializer.readInt(timeout));
		assignment = deserializer.readBool(timeout);
		category = FunctionCategory.getCategoryByMnemonic(deserializer.readInt(timeout));
		description = deserializer.readString(timeout);
		// This integer is read and discarded only to keep the stream aligned with the argument
		// count that follows.
		deserializer.readInt(timeout);
		// The argument count arrives as a long and is narrowed to int; a count of 0 leaves the
		// list empty.
		int argSize = (int) deserializer.readLong(timeout);
		for(int i=0; i<argSize; i++)
		{
			AttributeType type = AttributeType.getFromMnemonic(deserializer.readInt(timeout));
			String name = deserializer.readString(timeout);
			// Arguments are appended to the existing list, so reading twice into the same object
			// accumulates them.
			getArguments().add(new FunctionArgument(name, type));
		}
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
	}
}
