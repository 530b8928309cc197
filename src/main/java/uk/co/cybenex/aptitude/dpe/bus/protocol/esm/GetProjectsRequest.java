/*
 * Asks for the projects of one schema, identified by an int id that forms the whole message body.
 * read and write move just that one int.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Schema;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectsReq")
public class GetProjectsRequest implements IMessage {

	/**
	 * Stays 0 until setSchema or read sets it, and write then sends 0.
	 */
	private int schemaId;
	
	public GetProjectsRequest(){ }
	
	/**
	 * Copies only the int id, so later changes to the Schema object do not reach this request, and
	 * a null schema throws here.
	 */
	public void setSchema(Schema schema){
		this.schemaId = schema.getId();
	}
	
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.schemaId = deserializer.readInt(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.schemaId, timeout);
	}

}
