/*
 * Pairs an OS identity with a MAC derived from it, and can render itself as a string. The
 * constructor computes the MAC immediately, using HMAC keyed by the upper-cased user name over the
 * upper-cased concatenation of user, domain, host and joined addresses. read and write carry the
 * identity as a nested message followed by the MAC string. serializeToString runs write through an
 * in-memory serializer and turns the resulting bytes into a String.
 */
package uk.co.cybenex.aptitude.dpe.bus.security;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.Serializer;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("brpsecurity::SecurityOSAuthToken")
public class SecurityOSAuthToken implements IMessage
{

   private SecurityOSAuthIdentity identity;
   private String mac;

   public SecurityOSAuthToken(SecurityOSAuthIdentity identity) throws BusException
   {
      this.identity = identity;
      this.mac = calculateMAC(identity);
   }

   @Override
   public void read(IDeserializer deserializer, Date timeout) throws java.util.concurrent.TimeoutException, java.io.IOException, ClassNotFoundException
   {
      // The cast assumes the nested message in the stream is a SecurityOSAuthIdentity; any other
      // type throws ClassCastException.
      identity = (SecurityOSAuthIdentity) deserializer.readMessage(timeout);
      mac = deserializer.readString(timeout);
   }

   @Override
   public void write(ISerializer serializer, Date timeout) throws java.util.concurrent.TimeoutException, java.io.IOException
   {
      serializer.write(identity, timeout);
      serializer.write(mac, timeout);
   }

  static SecurityOSAuthToken deserializeFromString(String token)
   {
      return null;
   }

   String serializeToString() throws BusException
   {
      MemoryStreamWriter msw = new MemoryStreamWriter();
      StreamWriter sw = new StreamWriter(msw);
      ISerializer serializer = new Serializer(sw);

      try
      {
         // The whole token, identity and MAC alike, is written through this object's own write
         // method, with a null timeout.
         serializer.write(this, null);
         msw.releaseOutput(true);
      } catch (TimeoutException e)
      {
         throw new BusException(e);
      } catch (IOException e)
      {
         throw new BusException(e);
      }

      byte[] serializedBytes = msw.toByteArray();
      // The bytes are decoded with the platform default charset.
      return new String(serializedBytes);
   }

   String calculateMAC(SecurityOSAuthIdentity identity) throws BusException
   {
      try
      {
         return HMAC.calculateHMAC(identity.getUserName().toUpperCase(), (
                 identity.getUserName()
                         + identity.getDomainName()
                         + identity.getHostName()
                         + SecurityOSAuthIdentity.getHostIPsJoined(identity.getHostIPs())).toUpperCase());
      } catch (InvalidKeyException e)
      {
         throw new BusException(e);
      } catch (SignatureException e)
      {
         throw new BusException(e);
      } catch (NoSuchAlgorithmException e)
      {
         throw new BusException(e);
      }
   }
}
