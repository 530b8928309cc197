/*
 * Message of three ints in fixed order: a MessageType code, a project id and a trailing word that
 * is always written as 0 and discarded on read.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.dummy;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "Cybenex.Aptitude.Protocol.Execution.CMsgMonitoringReq")
public class MonitoringRequest implements IMessage
{
	/**
	 * TYPE_TEST is what write sends when no read has replaced it.
	 */
	private MessageType type = MessageType.TYPE_TEST;
	private int projectID;
	
	public MonitoringRequest()
	{
		
	}
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		
		// An unrecognised code becomes TYPE_UNKNOWN, so a later write sends 0, not the code
		// received.
		this.type = MessageType.getByMnemonic(deserializer.readInt(timeout));
		this.projectID = deserializer.readInt(timeout);
		// Consumes the third int so the stream stays aligned with what write produces.
		deserializer.readInt(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		serializer.write(this.type.getMnemonic(), timeout);
		serializer.write(this.projectID, timeout);
		serializer.write(0, timeout);
	}


}
