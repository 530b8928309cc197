/*
 * Message carrying one ProjectStorageStatusCode, sent as a short mnemonic that read decodes
 * through ProjectStorageStatusCode.getByMnemonic and write emits from the code's getMnemonic.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Metamodel.Execution.CProjectStorageStatus")
public class ProjectStorageStatus implements IMessage
{
    /**
     * Null until read or setCode runs; write dereferences it, so it must be set before writing.
     */
    private ProjectStorageStatusCode code;
    
    @Override
    public void read(final IDeserializer deserializer, final Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        // The value from readShort is narrowed to short to fit getByMnemonic's parameter; a code
        // outside 0 to 6 leaves code null.
        this.code = ProjectStorageStatusCode.getByMnemonic((short)deserializer.readShort(timeout));
    }

    @Override
    public void write(final ISerializer serializer, final Date timeout) throws TimeoutException, IOException
    {
        // Written as a short, the width that read consumes with readShort.
        serializer.writeShort(this.code.getMnemonic(), timeout);
    }

    public ProjectStorageStatusCode getCode()
    {
        return this.code;
    }

    public void setCode(final ProjectStorageStatusCode code)
    {
        this.code = code;
    }
}
