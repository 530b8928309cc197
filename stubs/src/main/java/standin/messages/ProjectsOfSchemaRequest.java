/*
 * Stand-in for the bus server (not the real server): its own counterpart of GetProjectsRequest,
 * whose schema id the client's class does not give back once read.
 */
package standin.messages;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectsReq")
public class ProjectsOfSchemaRequest implements IMessage {

    public int schemaId;

    @Override
    public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException {
        schemaId = deserializer.readInt(timeout);
    }

    @Override
    public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
        serializer.write(schemaId, timeout);
    }
}
