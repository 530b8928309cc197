/*
 * Carries a single error text. read and write handle the same one string, so the two sides stay
 * symmetric.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgAptitudeServerGeneralErrorResponse")
public class AptitudeServerGeneralErrorResponse implements IMessage
{
  /**
   * Null until read runs. write sends whatever is held here, including null.
   */
  private String errorMessage;


  @Override
  public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
  {
    errorMessage = deserializer.readString(timeout);
  }

  @Override
  public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
  {
    serializer.write(errorMessage, timeout);
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }
}
