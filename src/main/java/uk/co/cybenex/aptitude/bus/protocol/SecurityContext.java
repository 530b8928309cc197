/*
 * Describes a user's security context (user name, group restriction, domain, and arrays of groups
 * and roles) as a bus message. write sends the three strings and then the two string arrays, and
 * read restores them through the setters in the same order, replacing whatever was held before.
 * Plain getters and setters expose each field between those calls.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.SecurityContext")
public class SecurityContext implements IMessage
{
    private String userName;
    private String groupRestriction;
    private String domainName;
    private String[] groups;
    private String[] roles;

    /**
     * Unlike RequestBase.read, this declares no ClassNotFoundException, since only strings and
     * string arrays are read.
     */
    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException
    {
        setUserName(dr.readString( timeout ));
        setGroupRestriction(dr.readString( timeout ));
        setDomainName(dr.readString( timeout ));
        setGroups(dr.readStringArray( timeout ));
        setRoles(dr.readStringArray( timeout ));
    }

    /**
     * The strings must precede the arrays, in the same order read expects them.
     */
    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
    {
        sr.write( getUserName(), timeout );
        sr.write( getGroupRestriction(), timeout );
        sr.write( getDomainName(), timeout );
        sr.write( getGroups(), timeout );
        sr.write( getRoles(), timeout );
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setGroupRestriction(String groupRestriction)
    {
        this.groupRestriction = groupRestriction;
    }

    public String getGroupRestriction()
    {
        return groupRestriction;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public String getDomainName()
    {
        return domainName;
    }

    /**
     * The array is stored by reference, not copied, so later changes by the caller show through
     * getGroups and in what write sends.
     */
    public void setGroups(String[] groups)
    {
        this.groups = groups;
    }

    /**
     * Returns the stored array itself; a caller that modifies it alters this message's content.
     */
    public String[] getGroups()
    {
        return groups;
    }

    public void setRoles(String[] roles)
    {
        this.roles = roles;
    }

    public String[] getRoles()
    {
        return roles;
    }

}
