/*
 * Represents one remote hub by its id, together with its current connection. handleMessage picks
 * the subsystem named in the header, decodes the body into a SerializableMessage and passes it on.
 * If no subsystem matches, it reports the error, closes the connection and rethrows.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.serialization.SerializableMessage;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidClassPointerException;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidMessageClass;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidObjectPointerException;

public class Peer {
	public long peerId				= 0;
	public Hub 	hub;

	private SocketConnection connection		= null;
	
	public Peer(long peerId, Hub hub) {
		this.peerId		= peerId;
		this.hub		= hub;
	}
	
	public SocketConnection getConnection() {
		return connection;
	}
	
	public synchronized void registerConnection(
			SocketConnection connection) throws IOException {
		this.connection = connection;
	}

	/**
	 * Interrupts the connection thread, whose run then disconnects; setting the field to null
	 * makes a repeated close do nothing.
	 */
	public synchronized void close() {
		if (connection != null)
			connection.interruptMe();
		connection	= null;
	}
	
	public void handleMessage(
			Header header,
			StreamReader reader,
			Date timeout)
		throws SubsystemNotFoundException, InvalidObjectPointerException,
				InvalidClassPointerException, InvalidMessageClass, TimeoutException, IOException, ClassNotFoundException {
		try {
			Subsystem handlingSubsystem = hub.getSubsystem(header.getSubsystemId());
			
			if (handlingSubsystem == null)
				throw new SubsystemNotFoundException(header.getSubsystemId());
			
			SerializableMessage	msg =
				new SerializableMessage(header, reader, timeout);
			
			handlingSubsystem.handleMessage(msg, this);
		} catch (SubsystemNotFoundException e) {
			hub.reportCommunicationError(
				"Subsystem " + e.getSubsystemId() + 
				" required to handle message from peer " + peerId + 
				" was not found, closing the connection."
				);
	
			// Closing before rethrowing also stops the MessageReader, through disconnect.
			close();
			throw e;
		}
	}
}
