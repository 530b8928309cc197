/*
 * Request to redeploy one project element. It pairs an int project id with a nested
 * ProjectElementSource message that holds the element's id, comment and XML. read and write both
 * handle the project id first and the source second, and that order must match on both sides.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgRedeployProjectElementReq")
public class RedeployProjectElementSourceRequest implements IMessage
{
    private int projectId;
    private ProjectElementSource source;

    @Override
    public void read(final IDeserializer deserializer, final Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        this.projectId = deserializer.readInt(timeout);
        // readMessage returns a general message, so a message of any other type here makes the
        // cast throw ClassCastException.
        this.source = (ProjectElementSource)deserializer.readMessage(timeout);
    }

    @Override
    public void write(final ISerializer serializer, final Date timeout) throws TimeoutException, IOException
    {
        serializer.write(this.projectId, timeout);
        serializer.write(this.source, timeout);
    }

    public int getProjectId()
    {
        return this.projectId;
    }

    public void setProjectId(final int projectId)
    {
        this.projectId = projectId;
    }

    public ProjectElementSource getSource()
    {
        return this.source;
    }

    public void setSource(final ProjectElementSource source)
    {
        this.source = source;
    }
}
