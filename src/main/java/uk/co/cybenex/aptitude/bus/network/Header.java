/*
 * Holds the fixed header every message starts with: version, subsystem id, message type, message
 * id and correlation id. The stream constructor reads the fields in exactly the order write emits
 * them: version and subsystem id as shorts, type as an int and both ids as longs. Because of this,
 * the two must change together. Constructors that are not given ids draw them from one shared
 * random generator, which the hub also uses for its own id.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

public class Header implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int	version;
	public int	subsystemId;

	public int	messageType;
	public long	messageId;
	public long	correlationId;
	
	private static Random s_Random = new Random();
	
	/**
	 * Synchronized so that all callers use the single shared generator one at a time.
	 */
	public static synchronized long nextLong() {
		return s_Random.nextLong();
	}
	
	public Header(
			int	version,
			int	subsystemId,
			int	messageType,
			long	messageId,
			long	correlationId) {
		
		this.version 		= version;
		this.subsystemId 	= subsystemId;
		this.messageType	= messageType;
		this.messageId		= messageId;
		this.correlationId	= correlationId;
	}
	
	/**
	 * Draws a new random message id and keeps the caller's correlation id.
	 */
	public Header(
			int	version,
			int	subsystemId,
			int	messageType,
			long	correlationId) {

		this.version 		= version;
		this.subsystemId 	= subsystemId;
		this.messageType	= messageType;
		this.messageId		= nextLong();
		this.correlationId	= correlationId;
	}
	
	/**
	 * Both ids are fresh random values.
	 */
	public Header(
			int	version,
			int	subsystemId,
			int	messageType) {
		
		this.version 		= version;
		this.subsystemId 	= subsystemId;
		this.messageType	= messageType;
		this.messageId		= nextLong();
		this.correlationId	= nextLong();
	}

	public Header(
			StreamReader	streamReader,
			Date			dtTimeout) throws TimeoutException, IOException {
		// Shorts read from the stream widen into the int fields.
		version			= streamReader.readShort(dtTimeout);
		subsystemId		= streamReader.readShort(dtTimeout);
		
		messageType		= streamReader.readInt(dtTimeout);
		
		messageId		= streamReader.readLong(dtTimeout);
		correlationId	= streamReader.readLong(dtTimeout);
	}
	
	public void write(
			StreamWriter	streamWriter,
			Date			dtTimeout) throws TimeoutException, IOException {
		streamWriter.writeShort(version, dtTimeout);
		streamWriter.writeShort(subsystemId, dtTimeout);
		
		streamWriter.write(messageType, dtTimeout);
		
		streamWriter.write(messageId, dtTimeout);
		streamWriter.write(correlationId, dtTimeout);
	}

	public int getVersion() {
		return version;
	}

	public int getSubsystemId() {
		return subsystemId;
	}

	public int getMessageType() {
		return messageType;
	}

	public long getMessageId() {
		return messageId;
	}

	public long getCorrelationId() {
		return correlationId;
	}
}
