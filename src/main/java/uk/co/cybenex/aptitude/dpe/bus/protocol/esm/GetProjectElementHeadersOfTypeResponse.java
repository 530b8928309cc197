/*
 * Carries the reply to a typed element-header request: an XML payload string followed by a
 * project-removed flag. read and write both use string-then-boolean order, and the two getters
 * return whatever read filled in.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("executionservermanager::CMsgGetProjectElementHeadersOfTypeResp")
public class GetProjectElementHeadersOfTypeResponse implements IMessage {

	
	/**
	 * Declared before xmlData but sent after it. Declaration order has no effect here, because
	 * read and write alone fix the wire layout.
	 */
	private boolean projectRemoved;
	private String xmlData;


	/**
	 * Fills xmlData and then projectRemoved. Both stay null and false until this runs.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.xmlData = deserializer.readString(timeout);
		this.projectRemoved = deserializer.readBool(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.xmlData, timeout);
		serializer.write(this.projectRemoved, timeout);
	}
	
	public boolean isProjectRemoved(){
		return this.projectRemoved;
	}
	
	public String getXmlData(){
		return this.xmlData;
	}
	
	


}
