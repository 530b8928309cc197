/*
 * Inbound-only counterpart carrying one decrypted string. read fills it; write always throws
 * IOException, so an instance cannot be sent.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgDecryptMessageResp")
public class DecryptMessageResponse implements IMessage
{
  private String decrypted;

  /**
   * Null until read has run.
   */
  public String getDecrypted()
  {
    return decrypted;
  }

  @Override
  public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
  {
    decrypted = deserializer.readString(timeout);
  }

  @Override
  public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
  {
    throw new IOException();
  }
}
