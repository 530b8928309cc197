/*
 * Asks whether one project element may be redeployed, carrying an int project id and the element
 * id. The element id travels as a nested AptitudeProjectElementIdWrapper message. write wraps it
 * and read unwraps it, and both keep the int-then-message order.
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
 * Asks whether a specific project element may be redeployed.
 *
 */
@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgMayIRedeployProjectElementReq")
public class MayIRedeployProjectElementRequest implements IMessage {

	/**
	 * Set separately from id, so nothing here checks that it matches the project held inside the
	 * element id.
	 */
	private int projectId;
	private AptitudeProjectElementId id;
	
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.projectId = deserializer.readInt(timeout);
		// The nested message must be an AptitudeProjectElementIdWrapper. Any other type throws a
		// ClassCastException on the cast below, after projectId has already been replaced.
		IMessage message = deserializer.readMessage(timeout);
		this.id = ((AptitudeProjectElementIdWrapper)message).getId();
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.projectId, timeout);
		// Wraps the current id on every write. A null id is handed to the wrapper unchecked.
		serializer.write(new AptitudeProjectElementIdWrapper(this.id), timeout);
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public AptitudeProjectElementId getId() {
		return id;
	}

	public void setId(AptitudeProjectElementId id) {
		this.id = id;
	}
}
