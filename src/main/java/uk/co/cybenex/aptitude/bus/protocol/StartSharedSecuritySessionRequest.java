/*
 * Extends the common request header with two more strings, a master session id and a master
 * project-and-folder name, which go on the wire after the inherited fields.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.StartSharedSecuritySessionRequest")
public class StartSharedSecuritySessionRequest extends RequestBase
{
    private String masterSessionId;
    private String masterProjectAndFolderName;

    /**
     * The inherited header fields stay null until their setters are called.
     */
    public StartSharedSecuritySessionRequest(String masterSessionId, String masterProjectAndFolderName)
    {
        this.masterSessionId = masterSessionId;
        this.masterProjectAndFolderName = masterProjectAndFolderName;
    }

    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        // The base fields come first; reading the master fields before them would shift every
        // value by two strings.
        super.read( dr, timeout );

        masterSessionId = dr.readString(timeout);
        masterProjectAndFolderName = dr.readString(timeout);
    }

    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
    {
        // This mirrors read: the header is written first, then the two master strings.
        super.write( sr, timeout );

        sr.write( masterSessionId, timeout );
        sr.write( masterProjectAndFolderName, timeout );
    }
}
