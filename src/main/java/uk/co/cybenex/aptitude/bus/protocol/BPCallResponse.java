package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * BusinessProcess call response, used to retrieve the data object outputed by the BP call.
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BPCallResponse")
public class BPCallResponse implements IMessage {
	/**
	 * Only the last target read survives when the response lists several.
	 */
	private String targetName;

	private BinaryStorage dataObject;

	private String busSessionId;

	/**
	 * Receive-only; field order follows the server layout.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		int iSize = deserializer.readInt(timeout);

		for (int i = 0; i < iSize; i++) {
			// Every entry overwrites the target name, and the data object is overwritten only when
			// the entry's flag is true, so an earlier object can pair with a later name.
			setTargetName(deserializer.readString(timeout));

			if (deserializer.readBool(timeout)) {
				BinaryStorage storage = new BinaryStorage();
				storage.read(deserializer, timeout);
				this.dataObject = storage;

			}
		}

		this.busSessionId = deserializer.readString(timeout);

		// These pairs must still be consumed so the stream stays aligned, even though their values
		// are discarded.
		int count = deserializer.readInt(timeout);
		// Skip the key/value string pairs that follow
		for (int i = 0; i < count; i++) {
			deserializer.readString(timeout);
			deserializer.readString(timeout);
		}
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		throw new IOException("Not supported");
	}

	/**
	 * Retrieve the target this data object applies to
	 *
	 * @return
	 */
	public String getTargetName()
	{
		return targetName;
	}

	/**
	 * Set the name of the target string is about
	 *
	 * @param targetName
	 */
	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	/**
	 * @return the bus session ID
	 */
	public String getBusSessionId()
	{
		return busSessionId;
	}

	/**
	 * Set the bus session ID
	 *
	 * @param busSessionId
	 */
	public void setBusSessionId(String busSessionId)
	{
		this.busSessionId = busSessionId;
	}

	/**
	 * Set the data object
	 *
	 * @param dataObject
	 */
	public void setDataObject(BinaryStorage dataObject)
	{
		this.dataObject = dataObject;
	}

	/**
	 * @return the data object
	 */
	public BinaryStorage getDataObject()
	{
		return this.dataObject;
	}
}
