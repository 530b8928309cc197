/*
 * Carries login credentials: user name, password and group as strings, then a map of extra string
 * properties. On the wire the map is an int count followed by that many key and value string
 * pairs, and read and write keep exactly this order. The map is returned and replaced by
 * reference, so read clears whichever map is current before refilling it.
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

@MessageId("Cybenex.Aptitude.Protocol.Common.CMsgLoginReq")
public class LoginRequest implements IMessage {
	
	private String userName;
	private String password;
	private String group;
	/**
	 * Starts as an empty HashMap. setProperties swaps in the caller's map, which read will then
	 * clear and refill.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
		this.userName = deserializer.readString(timeout);
		this.password = deserializer.readString(timeout);
		this.group = deserializer.readString(timeout);
		this.properties.clear();
		// A count of 0 or less reads no pairs. A key repeated in the stream keeps only its last
		// value, so the map can end up smaller than the count.
		int count = deserializer.readInt(timeout);
		for(int i = 0; i < count; ++i){
			String key = deserializer.readString(timeout);
			String val = deserializer.readString(timeout);
			this.properties.put(key, val);
		}
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		serializer.write(this.userName, timeout);
		serializer.write(this.password, timeout);
		serializer.write(this.group, timeout);
		// The count is taken from the map's size, so it matches the number of pairs the loop
		// writes. For example, {"a":"1"} becomes 1, "a", "1" after the three strings. Pair order
		// follows the map's key iteration and is not fixed for a HashMap.
		serializer.write(this.properties.size(), timeout);
		for(String key : this.properties.keySet()){
			serializer.write(key, timeout);
			// Values are looked up by key, so a null value in the map is passed to the serializer
			// as null.
			serializer.write(this.properties.get(key), timeout);
		}
	}

	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public String getGroup() {
		return this.group;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
