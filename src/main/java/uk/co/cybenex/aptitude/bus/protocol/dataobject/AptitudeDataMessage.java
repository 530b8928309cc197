/*
 * Wraps a data object for the bus: project id and GUID, a verification type with an optional
 * DataFormatId, and a message type with an optional binary payload. The wire layout is projectId,
 * projectGUID, the verification byte, the format id only for FORMAT_ID, the message-type byte,
 * then the BinaryStorage only for PLAIN_MESSAGE. read and write branch on the same two enums, so
 * their layouts stay aligned. The data constructor builds an outgoing message by serializing the
 * object into a fresh BinaryStorage, while the no-argument constructor leaves every field unset
 * for read to fill.
 */
package uk.co.cybenex.aptitude.bus.protocol.dataobject;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.protocol.BinaryStorage;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataFormatId;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Common.Serialization.Messages.AptitudeDataMessage")
public class AptitudeDataMessage implements IMessage
{
    private DataVerificationType verificationType;
    private DataMessageType messageType;

    private String projectId;
    private String projectGUID;

    private DataFormatId dataFormatId;

    private BinaryStorage storage;

    public AptitudeDataMessage()
    {
    }

    /**
     * Fixing FORMAT_ID and PLAIN_MESSAGE here means write will emit both the format id and the
     * payload for a message built this way.
     */
    public AptitudeDataMessage(String projectId, String projectGUID, DataObjectMessage message) throws TimeoutException, IOException
    {
        this.projectId = projectId;
        this.projectGUID = projectGUID;

        verificationType = DataVerificationType.FORMAT_ID;
        messageType = DataMessageType.PLAIN_MESSAGE;

        dataFormatId = message.getDataFormat().getDataFormatId();

        // The object is serialized into this storage rather than straight to the bus, and reaches
        // the bus only when write calls storage.write.
        storage = new BinaryStorage();

        // An int 1 is written into the storage ahead of the object's data, so any reader of the
        // storage meets it before the object's fields.
        storage.getSerializer().write(1, null);

        message.writeData(storage.getSerializer(), null);
    }

    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        projectId = dr.readString(timeout);
        projectGUID = dr.readString(timeout);

        // Both type fields travel as single bytes and are mapped back through getByMnemonic.
        verificationType = DataVerificationType.getByMnemonic(dr.readByte(timeout));

        switch(verificationType)
        {
            case FORMAT_ID:
                // The format id is read as a nested message and cast; for NONE nothing is read
                // here, so the next byte is taken as the message type.
                dataFormatId = (DataFormatId)dr.readMessage(timeout);
                break;
        }

        messageType = DataMessageType.getByMnemonic(dr.readByte(timeout));
        // For NONE no storage is read, and the field keeps its previous value, which is null on an
        // instance made by the no-argument constructor.
        if(messageType == DataMessageType.PLAIN_MESSAGE)
        {
            storage = new BinaryStorage();
            storage.read(dr, timeout);
        }
    }

    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
    {
        sr.write( projectId, timeout );
        sr.write( projectGUID, timeout );

        // As in read, the format id sits between the two type bytes, and only when the type is
        // FORMAT_ID.
        sr.write( verificationType.getMnemonic(), timeout );
        if(verificationType == DataVerificationType.FORMAT_ID)
            sr.write(dataFormatId, timeout);

        sr.write(messageType.getMnemonic(), timeout);
        // the payload is only present for plain messages, matching read()
        if(messageType == DataMessageType.PLAIN_MESSAGE)
            storage.write( sr, timeout);
    }

    public DataVerificationType getVerificationType()
    {
        return verificationType;
    }

    public void setVerificationType( DataVerificationType verificationType )
    {
        this.verificationType = verificationType;
    }

    public DataMessageType getMessageType()
    {
        return messageType;
    }

    public void setMessageType( DataMessageType messageType )
    {
        this.messageType = messageType;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public void setProjectId( String projectId )
    {
        this.projectId = projectId;
    }

    public String getProjectGUID()
    {
        return projectGUID;
    }

    public void setProjectGUID( String projectGUID )
    {
        this.projectGUID = projectGUID;
    }

    public DataFormatId getDataFormatId()
    {
        return dataFormatId;
    }

    public void setDataFormatId( DataFormatId dataFormatId )
    {
        this.dataFormatId = dataFormatId;
    }

    public BinaryStorage getStorage()
    {
        return storage;
    }

    public void setStorage( BinaryStorage storage )
    {
        this.storage = storage;
    }
}
