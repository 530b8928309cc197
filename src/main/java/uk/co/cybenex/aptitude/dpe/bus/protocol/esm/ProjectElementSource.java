/*
 * Message holding one project element's id, a comment and its XML source text. read and write
 * handle the same three fields in the same order: first the id as a nested
 * AptitudeProjectElementIdWrapper message, then the comment string, then the XML string. Changing
 * the order on one side only would misalign every field after it.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CProjectElementSource")
public class ProjectElementSource implements IMessage
{
    private AptitudeProjectElementId id;
    private String comment;
    private String xmlData;

    @Override
    public void read(final IDeserializer deserializer, final Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        // The nested message is cast to the wrapper type, so any other message at this point
        // throws ClassCastException; only the unwrapped id is kept.
        this.id = ((AptitudeProjectElementIdWrapper)deserializer.readMessage(timeout)).getId();
        this.comment = deserializer.readString(timeout);
        this.xmlData = deserializer.readString(timeout);
    }

    @Override
    public void write(final ISerializer serializer, final Date timeout) throws TimeoutException, IOException
    {
        // The id is wrapped again so it goes out as the nested message that read expects.
        serializer.write(new AptitudeProjectElementIdWrapper(this.id), timeout);
        serializer.write(this.comment, timeout);
        serializer.write(this.xmlData, timeout);
    }

    public AptitudeProjectElementId getId()
    {
        return this.id;
    }

    public void setId(final AptitudeProjectElementId id)
    {
        this.id = id;
    }

    public String getComment()
    {
        return this.comment;
    }

    public void setComment(final String comment)
    {
        this.comment = comment;
    }

    public String getXmlData()
    {
        return this.xmlData;
    }

    public void setXmlData(final String xmlData)
    {
        this.xmlData = xmlData;
    }
}
