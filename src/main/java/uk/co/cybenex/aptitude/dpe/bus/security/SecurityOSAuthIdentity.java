/*
 * Message carrying a process's operating-system identity: user, domain, host name and host
 * addresses. read and write move the four fields in one fixed order, which both ends of the bus
 * must share. getHostIPsJoined renders an address array as one bracketed string, which
 * SecurityOSAuthToken uses in its MAC input.
 */
package uk.co.cybenex.aptitude.dpe.bus.security;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("brpsecurity::SecurityOSAuthIdentity")
public class SecurityOSAuthIdentity implements IMessage
{

   private String userName;
   private String domainName;
   private String hostName;
   private String[] hostIPs;

   public SecurityOSAuthIdentity(String userName, String domainName, String hostName, String[] hostIPs)
   {
      this.userName = userName;
      this.domainName = domainName;
      this.hostName = hostName;
      this.hostIPs = hostIPs;
   }

   public String getUserName()
   {
      return userName;
   }

   public String getDomainName()
   {
      return domainName;
   }

   public String getHostName()
   {
      return hostName;
   }

   public String[] getHostIPs()
   {
      return hostIPs;
   }

   @Override
   public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
   {
      // Fields are read in exactly the order write emits them; changing one side without the other
      // misaligns the stream.
      userName = deserializer.readString(timeout);
      domainName = deserializer.readString(timeout);
      hostName = deserializer.readString(timeout);
      hostIPs = deserializer.readStringArray(timeout);
   }

   @Override
   public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
   {
      serializer.write(userName, timeout);
      serializer.write(domainName, timeout);
      serializer.write(hostName, timeout);
      serializer.write(hostIPs, timeout);
   }

   public static String getHostIPsJoined(String[] hostIPs)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      if (hostIPs != null)
      {
         for (int i = 0; i < hostIPs.length; i++)
         {
            // The separator goes before every element except the first, so there is no trailing
            // comma.
            if (i != 0 )
               sb.append(", ");

            sb.append(hostIPs[i]);
         }
      }
      sb.append("]");
      return sb.toString();
   }
}
