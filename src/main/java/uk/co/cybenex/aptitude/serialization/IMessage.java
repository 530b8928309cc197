package uk.co.cybenex.aptitude.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Interface implemented by defining message type. Can be used by serialization classes.
 */
public interface IMessage {
	/**
	 * Must read fields in the same order and with the same widths that write emits them, or every
	 * later field is misread.
	 */
	public void read(IDeserializer deserializer, Date deadline) throws TimeoutException, IOException, ClassNotFoundException;
	public void write(ISerializer serializer, Date deadline) throws TimeoutException, IOException;
}
