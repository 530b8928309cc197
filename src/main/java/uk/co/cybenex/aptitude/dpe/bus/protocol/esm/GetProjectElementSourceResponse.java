/*
 * Holds the reply that carries an element's source: an XML string and a comment string, read and
 * written in that order. Unlike most replies here it also has setters, so an instance can be
 * filled in and written as well as read.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementSourceResp")
public class GetProjectElementSourceResponse implements IMessage {

	private String xmlData;
	private String comment;

	/**
	 * Assigns xmlData before comment. This must stay in step with write, or the two strings come
	 * back swapped.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.xmlData = deserializer.readString(timeout);
		this.comment = deserializer.readString(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		// Null fields are passed straight to the serializer; this class does not check them.
		serializer.write(this.xmlData, timeout);
		serializer.write(this.comment, timeout);
	}
	
	public String getXmlData(){
		return this.xmlData;
	}
	
	public void setXmlData(String xmlData){
		this.xmlData = xmlData;
	}
	
	
	public String getComment(){
		return this.comment;
	}
	
	public void setComment(String comment){
		this.comment = comment;
	}
}
