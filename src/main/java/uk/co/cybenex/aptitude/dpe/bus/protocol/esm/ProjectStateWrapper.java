/*
 * Wraps a ProjectState so it can travel as its own message, encoding the state as a signed int
 * mnemonic. The no-argument constructor leaves the state null so that read can fill it in.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CProjectState")
public class ProjectStateWrapper implements IMessage
{
    private ProjectState state;

    public ProjectStateWrapper()
    {
    }

    public ProjectStateWrapper(final ProjectState state)
    {
        this.state = state;
    }

    @Override
    public void read(final IDeserializer deserializer, final Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        // An unrecognised code leaves state null, because getByMnemonic returns null for it.
        this.state = ProjectState.getByMnemonic(deserializer.readIntSigned(timeout));
    }

    @Override
    public void write(final ISerializer serializer, final Date timeout) throws TimeoutException, IOException
    {
        // The signed write pairs with readIntSigned in read; state must be non-null at this point.
        serializer.writeSigned(this.state.getMnemonic(), timeout);
    }

    public ProjectState getState()
    {
        return this.state;
    }

    public void setState(final ProjectState state)
    {
        this.state = state;
    }
}
