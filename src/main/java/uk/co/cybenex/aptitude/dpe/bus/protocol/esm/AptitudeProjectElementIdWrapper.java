/*
 * Sends an element id as three strings in fixed order: name, type name, then source project id.
 * read rebuilds the id from the same sequence, so both methods must change together.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CExecutionProjectElementIdentifier")
public class AptitudeProjectElementIdWrapper implements IMessage {
    public AptitudeProjectElementId getId() {
        return id;
    }

    public void setId(AptitudeProjectElementId id) {
        this.id = id;
    }

    private AptitudeProjectElementId id;

    public AptitudeProjectElementIdWrapper() {
    }

    public AptitudeProjectElementIdWrapper(AptitudeProjectElementId id) {
        this.id = id;
    }

    @Override
    public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
        // A new id object is created on each read, so an id passed earlier to the constructor or
        // setter is replaced, not modified.
        id = new AptitudeProjectElementId();
        id.setName(deserializer.readString(timeout));
        // The type travels as its name and is turned back into a type through getTypeByName.
        id.setType(AptitudeProjectElementType.getTypeByName(deserializer.readString(timeout)));
        id.setSourceProjectId(deserializer.readString(timeout));
    }

    @Override
    public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
        // write needs both id and id.getType() to be non-null, since it dereferences them.
        serializer.write(id.getName(), timeout);
        serializer.write(id.getType().getName(), timeout);
        serializer.write(id.getSourceProjectId(), timeout);
    }
}
