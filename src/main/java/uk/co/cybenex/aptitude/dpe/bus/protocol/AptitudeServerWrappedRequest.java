/*
 * Wraps any message as a request. The wire order is: the base request fields, an int request-type
 * code, then the nested message. read and write follow this same order, so changing one without
 * the other shifts every field after the change.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgAptitudeServerRequestWrapper")
public class AptitudeServerWrappedRequest<T extends IMessage> extends AptitudeServerRequest {

  private T message;
  /**
   * Defaults to NORMAL, so callers that never set a type send code 0.
   */
  private WrappedRequestType type = WrappedRequestType.NORMAL;

  public T getMessage()
  {
    return message;
  }

  public void setMessage(T message)
  {
    this.message = message;
  }

  public WrappedRequestType getType()
  {
    return type;
  }

  public void setType(WrappedRequestType type)
  {
    this.type = type;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
  {
    super.read(deserializer, timeout);
    // An unknown code falls back to NORMAL through getByMnemonic, rather than failing.
    type = WrappedRequestType.getByMnemonic(deserializer.readInt(timeout));
    // The unchecked cast does not verify T. A mismatched message only fails with
    // ClassCastException where getMessage's result is used as T.
    message = (T)deserializer.readMessage(timeout);
  }

  @Override
  public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
  {
    super.write(serializer, timeout);
    serializer.write(type.getMnemonic(), timeout);
    serializer.write(message, timeout);
  }
}
