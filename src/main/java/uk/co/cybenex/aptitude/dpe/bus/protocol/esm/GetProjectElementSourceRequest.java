/*
 * Requests the source of a project element whose id is already known. Callers set the request type
 * and the element id through the setters. write then sends four values in order: the type's
 * mnemonic, the numeric project id taken from the element id, the element id wrapped in an
 * AptitudeProjectElementIdWrapper, and a constant int 0.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Message for requesting information on a project element for which we already know the header
 * information 
 *
 */
@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementSourceReq")
public class GetProjectElementSourceRequest implements IMessage {

	/**
	 * Must be non-null before write, which calls getMnemonic on it first.
	 */
	private ProjectElementRequestType type;
	private AptitudeProjectElementId id;
	
	public GetProjectElementSourceRequest() { }

	public ProjectElementRequestType getType() {
		return this.type;
	}

	public void setType(ProjectElementRequestType type) {
		this.type = type;
	}
	
	
	public AptitudeProjectElementId getId() {
		return id;
	}

	public void setId(AptitudeProjectElementId id) {
		this.id = id;
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
		
	}

	/**
	 * The project id comes from the element id itself, so there is no separate project field to
	 * keep in step. If id is null, the mnemonic is already written before the NullPointerException
	 * on the second write.
	 */
	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		serializer.write(this.type.getMnemonic(), timeout);
		serializer.write(this.id.getProjectId().getProjectId(), timeout);
		serializer.write(new AptitudeProjectElementIdWrapper(id), timeout);
		serializer.write(0, timeout);
	}

}
