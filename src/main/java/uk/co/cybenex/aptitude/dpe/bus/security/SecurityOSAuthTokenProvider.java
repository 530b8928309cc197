/*
 * Produces a string token for the current process: getTokenFromCurrentProcess gathers the identity
 * and computes its MAC, and getToken serializes the result.
 */
package uk.co.cybenex.aptitude.dpe.bus.security;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

public class SecurityOSAuthTokenProvider
{

   public static final String OS_AUTH_REQUESTED = "OS_AUTH_REQUESTED";
   public static final String OS_AUTH_TOKEN = "OS_AUTH_TOKEN";

   static SecurityOSAuthToken getTokenFromCurrentProcess() throws BusException
   {
      return new SecurityOSAuthToken(SecurityOSAuthIdentityProvider.getCurrentOSAuthIdentity());
   }

   /*
   1. Pobierz token
   2. Zserializuj i zwróć jako string
    */
   public static String getToken() throws BusException
   {
      // A BusException from either the identity lookup or serialization propagates unchanged.
      return getTokenFromCurrentProcess().serializeToString();
   }

}
