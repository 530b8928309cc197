/*
 * Builds the request for a server project's configuration, whose body is only the project's
 * numeric id. The constructor stores the id and write sends it. Reading always fails, so this
 * class can only send the message, never decode it.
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
 * Requests the configuration of a project from an ESM, which is expected
 * to reply with a GetProjectConfigResponse message.
 */
@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectConfigReq")
public class GetProjectConfigRequest implements IMessage {

	private AptitudeServerProjectId projectId;
	
	public GetProjectConfigRequest(AptitudeServerProjectId id){
		this.projectId = id;
	}

	/**
	 * Throws on every call, so nothing received on the wire can be decoded into this type.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		throw new IOException("Not supported");
	}

	/**
	 * Sends getProjectId of the stored id as the whole body. A null id given to the constructor is
	 * not caught there; it fails here with a NullPointerException.
	 */
	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.projectId.getProjectId(), timeout);
	}

}
