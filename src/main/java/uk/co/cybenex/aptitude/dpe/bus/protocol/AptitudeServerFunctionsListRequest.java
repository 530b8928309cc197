/*
 * Request with no fields of its own: read and write only delegate to AptitudeServerRequest, so its
 * wire form is exactly the base request's. The MessageId string is what distinguishes it from
 * other requests.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgAptitudeServerFunctionsListRequest")
public class AptitudeServerFunctionsListRequest extends AptitudeServerRequest
{

  @Override
  public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
  {
    super.read(deserializer, timeout);
  }

  @Override
  public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
  {
    super.write(serializer, timeout);
  }
}
