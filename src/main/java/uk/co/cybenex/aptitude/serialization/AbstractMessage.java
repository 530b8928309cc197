/*
 * Gives messages a default unversioned path: the two-argument read and write forward to the
 * versioned overloads with version 0, which subclasses must implement, and the reported message
 * version is 0.
 */
package uk.co.cybenex.aptitude.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

public abstract class AbstractMessage implements IMessage
{
    public void read(IDeserializer dr, Date timeout)
        throws TimeoutException, IOException, ClassNotFoundException
    {
        read(dr, timeout, 0);
    }

    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
    {
        write(sr, timeout, 0);
    }

    public abstract void read(IDeserializer dr, Date timeout, int version)
        throws TimeoutException, IOException, ClassNotFoundException;

    public abstract void write(ISerializer sr, Date timeout, int version) throws TimeoutException, IOException;

    public int getMessageVersion() { return 0; }
}
