package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Reply of the ESM to a GetProjectElementHeadersRequest.
 * 
 * It contains the serialized element headers of the project and a flag
 * telling whether the project has been removed. Only reading is supported.
 */

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementHeadersResp")
public class GetProjectElementHeadersResponse implements IMessage {

	/**
	 * The serialized element headers
	 */
	private byte[] data;
	
	/**
	 * This is set only by read, since write sends nothing.
	 */
	private boolean projectRemoved;
	
	public byte[] getData(){
		return this.data;
	}
	
	
	public boolean isProjectRemoved(){
		return this.projectRemoved;
	}
	
	

	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		// The byte array must be read before the flag, because the fields are decoded in stream
		// order.
		this.data  = deserializer.readByteArray(timeout);
		this.projectRemoved = deserializer.readBool(timeout);
	}

	/**
	 * This writes nothing, so a serialized instance holds none of its fields and can't be read
	 * back.
	 */
	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
	}

}
