/*
 * Collects the running process's identity from a JVM system property, an environment variable and
 * the local network interfaces, and packs it into a SecurityOSAuthIdentity.
 * getCurrentOSAuthIdentity calls the four lookups in turn and wraps any exception they throw in a
 * BusException.
 */
package uk.co.cybenex.aptitude.dpe.bus.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

class SecurityOSAuthIdentityProvider
{

   public static SecurityOSAuthIdentity getCurrentOSAuthIdentity() throws BusException
   {
      try
      {
         String userName = getUserName();
         String domainName = getDomainName();
         String hostName = getHostName();
         String[] hostIPs = getHostIPs();

         return new SecurityOSAuthIdentity(userName, domainName, hostName, hostIPs);
      } catch (Exception e)
      {
         throw new BusException(e);
      }

   }

   static String getUserName()
   {
      return System.getProperty("user.name");
   }

   static String getDomainName()
   {
      // System.getenv returns null when USERDOMAIN is unset, so the domain name can be null.
      return System.getenv("USERDOMAIN");
   }

   static String getHostName() throws UnknownHostException
   {
      // getCanonicalHostName may perform a reverse lookup, and it returns the textual address when
      // no name can be found.
      return InetAddress.getLocalHost().getCanonicalHostName();

   }

   static String[] getHostIPs() throws SocketException, UnknownHostException
   {
      List<String> hostIPs = new ArrayList<String>();

      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

      for (NetworkInterface netint : Collections.list(nets))
      {
         // Interfaces that are down are skipped, so their addresses never appear in the identity.
         if (netint.isUp())
         {
            Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();

            for (InetAddress inetAddress : Collections.list(inetAddresses))
            {
               String ip = inetAddress.toString();
               if (ip.startsWith("/"))
               {
                  ip = ip.replace("/", "");
                  hostIPs.add(ip);
               }
            }
         }
      }

      return hostIPs.toArray(new String[hostIPs.size()]);
   }
}
