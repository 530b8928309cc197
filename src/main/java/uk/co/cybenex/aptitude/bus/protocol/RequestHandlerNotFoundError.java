/*
 * A message with no body: read and write do nothing, so the message type itself is the whole
 * content.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class RequestHandlerNotFoundError implements IMessage
{
    /**
     * Nothing is consumed, so the stream position is the same after reading as before.
     */
    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException
    {
    }

    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
    {
    }
}
