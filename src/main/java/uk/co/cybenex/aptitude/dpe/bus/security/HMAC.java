/*
 * Computes an HMAC-SHA1 of a string under a string key, both taken as UTF-8 bytes, and returns the
 * 20-byte result as 40 lowercase hex digits.
 */
package uk.co.cybenex.aptitude.dpe.bus.security;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed message authentication code (HMAC-SHA1), hex encoded.
 */
public class HMAC
{
   private static final String ALGORITHM = "HmacSHA1";

   public static String calculateHMAC(String key, String data) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException
   {
      Mac mac = Mac.getInstance(ALGORITHM);
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
      byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : raw)
      {
         // %02x prints a byte as its unsigned value in two digits, so -1 becomes "ff" and 10
         // becomes "0a".
         hex.append(String.format("%02x", b));
      }
      return hex.toString();
   }
}
