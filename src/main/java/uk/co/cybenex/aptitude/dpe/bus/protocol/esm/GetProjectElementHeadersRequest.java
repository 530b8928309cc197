/*
 * Asks for every element header of one server project. The body is the numeric project id followed
 * by a constant false. The message cannot be decoded back into this class.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Requests the element headers of a project from an ESM, which is expected
 * to reply with a GetProjectElementHeadersResponse message.
 */
@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementHeadersReq")
public class GetProjectElementHeadersRequest implements IMessage {

	
	/**
	 * Set only through the constructor and dereferenced by write, so it must not be null.
	 */
	private AptitudeServerProjectId projectId;
	
	public GetProjectElementHeadersRequest(AptitudeServerProjectId projectId){
		this.projectId = projectId;
	}

	/**
	 * Always throws an IOException naming this class, so the message is send-only.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		throw new IOException("reading " + this.getClass().getName() + " is not supported!");
	}

	/**
	 * Sends the id and then a boolean that is always false, since no field or parameter controls
	 * it. A null projectId throws before anything is written.
	 */
	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		serializer.write(this.projectId.getProjectId(), timeout);
		serializer.write(false, timeout);
	}


}
