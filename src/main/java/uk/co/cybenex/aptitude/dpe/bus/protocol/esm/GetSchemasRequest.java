/*
 * Requests the schema list with an empty body. read and write never touch the stream, and the
 * class holds no state, so one instance can be written any number of times.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetSchemasReq")
public class GetSchemasRequest implements IMessage {

	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		
	}

}
