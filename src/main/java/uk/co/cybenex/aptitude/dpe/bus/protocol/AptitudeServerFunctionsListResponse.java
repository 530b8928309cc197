/*
 * Inbound list of functions. read takes an int count followed by that many nested messages, each
 * cast to Function. write sends nothing.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.dpe.dictionary.Function;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgAptitudeServerFunctionsListResponse")
public class AptitudeServerFunctionsListResponse implements IMessage {
    /**
     * Returns the live list that read fills, not a copy.
     */
    public List<Function> getFunctions() {
        return functions;
    }

    private List<Function> functions = new ArrayList<Function>();

    @Override
    public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        int count = deserializer.readInt(timeout);
        // Clearing after reading the count means a reused instance ends up with only the new
        // functions. A nested message of another type throws ClassCastException partway through,
        // leaving the list partly filled.
        functions.clear();
        for (int i = 0; i < count; i++)
            functions.add((Function) deserializer.readMessage(timeout));
    }

    @Override
    public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
    {
    }
}
