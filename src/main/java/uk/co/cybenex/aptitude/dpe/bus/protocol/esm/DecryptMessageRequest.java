/*
 * Outbound-only message carrying one encrypted string. write sends it; read always throws
 * IOException, so an instance cannot be filled from the wire.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgDecryptMessageReq")
public class DecryptMessageRequest implements IMessage
{
  private String encrypted;

  /**
   * The only constructor; the text is fixed at creation and write sends it as is.
   */
  public DecryptMessageRequest(final String encrypted)
  {
    this.encrypted = encrypted;
  }

  @Override
  public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
  {
    throw new IOException();
  }

  @Override
  public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
  {
    serializer.write(encrypted, timeout);
  }
}
