/*
 * Holds the reply to a configuration request: a configuration string followed by a removed flag.
 * read and write use the same order, string then boolean, so a written instance reads back
 * unchanged. There are no setters, so the fields stay null and false until read fills them.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Reply of the ESM to a GetProjectConfigRequest.
 * 
 * It contains the project configuration and a flag telling whether
 * the project has been removed.
 */
@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectConfigResp")
public class GetProjectConfigResponse implements IMessage {

	private String projectConfig;
	private boolean projectRemoved;
	
	public GetProjectConfigResponse() { }
	
	public String getProjectConfig(){
		return projectConfig;
	}
	
	public boolean isProjectRemoved(){
		return projectRemoved;
	}

	/**
	 * Reads the string first, then the boolean, matching write. If a timeout or stream error
	 * happens between the two reads, projectConfig is already replaced while projectRemoved keeps
	 * its earlier value.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.projectConfig = deserializer.readString(timeout);
		this.projectRemoved = deserializer.readBool(timeout);
	}

	/**
	 * Mirrors read exactly. Swapping these two writes would make read take the flag as the
	 * configuration string.
	 */
	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.projectConfig, timeout);
		serializer.write(this.projectRemoved, timeout);
	}
	
}
