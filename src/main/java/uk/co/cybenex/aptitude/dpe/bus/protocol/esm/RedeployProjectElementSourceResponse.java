/*
 * Reply to a redeploy request, read from the wire as a list of errors, a list of warnings, the new
 * revision id and a nested ProjectStorageStatus message, in that order. The two lists are reused
 * across reads, and getErrorsDescription turns the errors into numbered lines of text.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error.SymmetricErrorForCommunication;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgRedeployProjectElementResp")
public class RedeployProjectElementSourceResponse implements IMessage
{
    /**
     * Created once and cleared at the start of each read, so the getters hand out these same live
     * list objects.
     */
    private List<SymmetricErrorForCommunication> errors = new ArrayList<>();
    private List<SymmetricErrorForCommunication> warnings = new ArrayList<>();
    private int revisionId;
    private ProjectStorageStatus status;
    
    @Override
    public void read(final IDeserializer deserializer, final Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        // Each list is preceded by its int element count; a count of zero or less adds nothing and
        // leaves the list empty.
        int size = deserializer.readInt(timeout);
        this.errors.clear();
        for (int i = 0; i < size; i++)
        {
            this.errors.add(SymmetricErrorForCommunication.read(deserializer, timeout));
        }
        
        size = deserializer.readInt(timeout);
        this.warnings.clear();
        for (int i = 0; i < size; i++)
        {
            this.warnings.add(SymmetricErrorForCommunication.read(deserializer, timeout));
        }
        
        this.revisionId = deserializer.readInt(timeout);
        
        this.status = (ProjectStorageStatus)deserializer.readMessage(timeout);
    }

    @Override
    public void write(final ISerializer serializer, final Date timeout) throws TimeoutException, IOException
    {
    }

    public List<SymmetricErrorForCommunication> getErrors()
    {
        return this.errors;
    }

    public List<SymmetricErrorForCommunication> getWarnings()
    {
        return this.warnings;
    }
    
    public String getErrorsDescription()
    {
        final StringBuilder builder = new StringBuilder();
        
        // A single error is listed without a number
        int errorCount = this.errors.size() == 1 ? 0 : 1;
        
        // Example: with errors A and B, errorCount starts at 1 and the loop produces "1. A", a
        // newline, then "2. B". A single error A gives just "A", and no errors give an empty
        // string.
        for (final SymmetricErrorForCommunication err : this.errors)
        {
            if (errorCount > 0)
            {
                builder.append(errorCount++).append(". ");
            }
            
            builder.append(err.getDescription());
            
            // A newline separates entries and none follows the last, which is found by comparing
            // the entry's list position with the last index.
            if (this.errors.indexOf(err) != this.errors.size() - 1)
            {
                builder.append("\n");
            }
        }
        
        return builder.toString();
    }

    public int getRevisionId()
    {
        return this.revisionId;
    }

    public ProjectStorageStatus getStatus()
    {
        return this.status;
    }
}
