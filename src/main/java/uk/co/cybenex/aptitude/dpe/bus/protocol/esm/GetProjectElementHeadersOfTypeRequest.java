/*
 * Requests the headers of the elements of one type within a project, named by a plain int id. The
 * type travels as its name string. read turns that name back into an AptitudeProjectElementType
 * through getTypeByName, so the name produced by getName and the lookup must agree. Both setters
 * are meant to be called before write.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("executionservermanager::CMsgGetProjectElementHeadersOfTypeReq")
public class GetProjectElementHeadersOfTypeRequest implements IMessage {
	/**
	 * A plain int, unlike the AptitudeServerProjectId object that other requests in this package
	 * serialize.
	 */
	private int projectId;
	private AptitudeProjectElementType type;
	public int getProjectId() {
		return projectId;
	}
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	public AptitudeProjectElementType getType() {
		return type;
	}
	public void setType(AptitudeProjectElementType type) {
		this.type = type;
	}
	/**
	 * Reads the int first and then the type name, matching the order of write.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.projectId = deserializer.readInt(timeout);
		this.type = AptitudeProjectElementType.getTypeByName(deserializer.readString(timeout));
	}
	/**
	 * type must be set before this is called, because getName is called on it and a null type
	 * throws a NullPointerException after the id is already written.
	 */
	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.projectId, timeout);
		serializer.write(this.type.getName(), timeout);
	}
	
	
}
