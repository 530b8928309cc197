/*
 * Holds the three strings shared by bus requests (session id, project folder-and-name and IP
 * address) and serializes them as a header. write emits them in that fixed order and read assigns
 * them through the setters in the same order; StartSharedSecuritySessionRequest calls these first
 * and then appends its own fields.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class RequestBase implements IMessage
{
    private String sessionId;
    private String projectFolnerAndName;
    private String ipAddress;

    /**
     * Values arrive through the setters rather than direct field writes, so a subclass overriding
     * a setter sees each value as it is read.
     */
    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        setSessionId(dr.readString( timeout ));
        setProjectFolnerAndName(dr.readString( timeout ));
        setIpAddress(dr.readString( timeout ));
    }

    /**
     * Session, project, address is the wire order that read relies on; changing it here alone
     * would swap values on the receiving side.
     */
    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
    {
        sr.write( getSessionId(), timeout );
        sr.write( getProjectFolnerAndName(), timeout );
        sr.write( getIpAddress(), timeout );
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setProjectFolnerAndName(String projectFolnerAndName)
    {
        this.projectFolnerAndName = projectFolnerAndName;
    }

    public String getProjectFolnerAndName()
    {
        return projectFolnerAndName;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }
}
