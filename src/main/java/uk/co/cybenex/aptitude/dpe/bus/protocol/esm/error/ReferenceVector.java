/*
 * Message registered under its message id that holds a list of Reference objects. The list starts
 * empty, read and write are both empty, and no method exposes the list, so an instance neither
 * consumes nor produces any bytes.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "pcode_item::ReferenceVector")
public class ReferenceVector implements IMessage
{
	private List<Reference> references = new ArrayList<Reference>();

	public ReferenceVector() 
	{
		super();
	}

	/**
	 * Reads nothing from the deserializer, so the references list stays as constructed.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException 
	{
	}



}
