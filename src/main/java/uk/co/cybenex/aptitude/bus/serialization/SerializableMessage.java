/*
 * Network message whose body is one serialized IMessage graph; the first two constructors give the
 * header the type MESSAGE_TYPE. write emits the header through Message and then the body through a
 * new Serializer. The reading constructor receives an already parsed header and reads the body
 * with a new Deserializer. Because each body uses its own serializer or deserializer, object and
 * class ids start at zero in every message.
 */
package uk.co.cybenex.aptitude.bus.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.network.Header;
import uk.co.cybenex.aptitude.bus.network.Message;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidClassPointerException;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidMessageClass;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidObjectPointerException;

public class SerializableMessage extends Message {

	public static int	MESSAGE_TYPE	= 0x10002;

	private IMessage	message;


	public void setMessage(IMessage message) {
		this.message = message;
	}


	public IMessage getMessage() {
		return message;
	}


	public SerializableMessage(int subsystemId,
								int subsystemVersion,
								IMessage message) {
		super(new Header(subsystemVersion, subsystemId, MESSAGE_TYPE));
		this.message = message;
	}


	public SerializableMessage(Header header,
								IMessage message) {
		// Copies the version, subsystem id and correlation id from the given header but replaces
		// its type with MESSAGE_TYPE.
		super(new Header(header.getVersion(), header.getSubsystemId(), MESSAGE_TYPE, header.getCorrelationId()));
		this.message = message;
	}


	public SerializableMessage(Header header,
								StreamReader streamReader,
								Date dtTimeout) throws TimeoutException,
		IOException,
		InvalidObjectPointerException,
		InvalidClassPointerException,
		ClassNotFoundException,
		InvalidMessageClass {
		super(header);

		Deserializer deserializer = new Deserializer(streamReader);
		try {
			message = deserializer.readMessage(dtTimeout);
		} finally {
			// Runs even when reading throws; because the deserializer is local, this only drops
			// its references.
			deserializer.clearHistory();
		}
	}


	@Override
	public void write(StreamWriter streamWriter, Date dtTimeout) throws TimeoutException, IOException {
		super.write(streamWriter, dtTimeout);
		Serializer serializer = new Serializer(streamWriter);
		try {
			serializer.write(message,dtTimeout);
		} finally {
			serializer.clearHistory();
		}
	}


}
