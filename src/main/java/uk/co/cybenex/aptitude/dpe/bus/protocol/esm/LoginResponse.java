/*
 * Decodes the reply to a login: a deny byte, a reason string, and a map of string properties sent
 * as an int count followed by key and value pairs. wasSuccessful interprets the byte.
 * getProperties returns the same map that read clears and refills, so callers see later reads.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Common.CMsgLoginResp")
public class LoginResponse implements IMessage {
	
	private byte deny;		//boolean flag, 0 means success
	private String denyReason;
	private Map<String, String> properties = new HashMap<String, String>();

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
		this.deny = deserializer.readByte(timeout);
		this.denyReason = deserializer.readString(timeout);
		// Clearing first makes a second read replace the earlier properties. A key repeated in the
		// stream keeps its last value, and a count of 0 or less leaves the map empty.
		this.properties.clear();
		int count = deserializer.readInt(timeout);
		for(int i = 0; i < count; ++i){
			String key = deserializer.readString(timeout);
			String value = deserializer.readString(timeout);
			this.properties.put(key, value);
		}
		
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		// Writes the byte unchanged, so any value, not only 0 or 1, comes back the same through
		// read.
		serializer.write(this.deny, timeout);
		serializer.write(this.denyReason, timeout);
		serializer.write(properties.size(), timeout);
		for(String key : properties.keySet()){
			serializer.write(key, timeout);
			serializer.write(properties.get(key), timeout);
		}
	}

	public byte getDeny() {
		return deny;
	}
	
	public void setDeny(byte deny) {
		this.deny = deny;
	}
	
	public String getDenyReason() {
		return denyReason;
	}
	
	public void setDenyReason(String denyReason) {
		this.denyReason = denyReason;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	/**
	 * Only a deny of exactly 0 counts as success, so 1 or any other non-zero byte, negative ones
	 * included, gives false.
	 */
	public boolean wasSuccessful(){
		return this.deny == 0;
	}

}
