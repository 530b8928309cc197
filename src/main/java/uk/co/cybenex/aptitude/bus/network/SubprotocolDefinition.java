/*
 * A serializable message that carries one array of strings, written and read as a single string
 * array with message version 1. read replaces the array with what arrives, write sends the current
 * array, and package-level code reads it through getMessages.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.AbstractMessage;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.ServerInterop.Network.MultiSockets.SubprotocolDefinition")
public class SubprotocolDefinition extends AbstractMessage {

	/**
	 * .ctor.
	 */
	public SubprotocolDefinition() {
	}

	/**
	 * @see uk.co.cybenex.aptitude.serialization.AbstractMessage#read(uk.co.cybenex.aptitude.serialization.IDeserializer,
	 *      java.util.Date, int)
	 */
	@Override
	public void read(IDeserializer r, Date timeout, final int fromMessageVersion) throws TimeoutException, IOException, ClassNotFoundException {
		// The incoming message version is not consulted, so every version is read with this same
		// single-array layout.
		m_Messages = r.readStringArray(timeout);
	}

	/**
	 * @see uk.co.cybenex.aptitude.serialization.AbstractMessage#write(uk.co.cybenex.aptitude.serialization.ISerializer,
	 *      java.util.Date, int)
	 */
	@Override
	public void write(ISerializer w, Date timeout, final int fromMessageVersion) throws TimeoutException, IOException {
		// Writes only the array, matching what read consumes.
		w.write(m_Messages, timeout);
	}

	/**
	 * @see uk.co.cybenex.aptitude.serialization.AbstractMessage#getMessageVersion()
	 */
	@Override
	public int getMessageVersion() {
		return 1;
	}

	/**
	 * Starts as an empty array, so a new instance written before any read sends zero strings.
	 */
	private String[] m_Messages = new String[0];

	/**
	 * @return the m_Messages
	 */
	String[] getMessages() {
		// Returns the field itself rather than a copy, so element changes by callers alter what
		// the next write sends.
		return m_Messages;
	}

}
