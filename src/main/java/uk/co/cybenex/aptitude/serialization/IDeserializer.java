/*
 * Declares the read side of message serialization. Primitives, strings, arrays and whole IMessage
 * objects are read from a source, and each call takes a deadline Date; TimeoutException is
 * declared for failing to finish in time. IMessage.read receives an implementation of this
 * interface and pulls its fields through these methods.
 */
package uk.co.cybenex.aptitude.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.exceptions.InvalidClassPointerException;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidMessageClass;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidObjectPointerException;

/**
 * Defines interface of deserializer class.
 */
public interface IDeserializer {
	/**
	 * Returns a buffer of the requested length; this pairs with ISerializer.writeExactly.
	 */
	public byte[] readExactly(int length, Date deadline) throws TimeoutException, IOException;
	public byte readByte(Date deadline) throws TimeoutException, IOException;
	public byte readByteSigned(Date deadline) throws TimeoutException, IOException;
	public int readShort(Date deadline) throws TimeoutException, IOException;
	public int readInt(Date deadline) throws TimeoutException, IOException;
	public int readIntSigned(Date deadline) throws TimeoutException, IOException;
	public long readLong(Date deadline) throws TimeoutException, IOException;
	public long readLongSigned(Date deadline) throws TimeoutException, IOException;
	public String readString(Date deadline) throws TimeoutException, IOException;
	public boolean readBool(Date deadline) throws TimeoutException, IOException;
	public byte[] readByteArray(Date deadline) throws TimeoutException, IOException;
	public String[] readStringArray(Date deadline) throws TimeoutException, IOException;
	/**
	 * InvalidObjectPointerException, InvalidClassPointerException and InvalidMessageClass all
	 * extend IOException, so a catch of IOException also covers them, while ClassNotFoundException
	 * must be handled separately.
	 */
	public IMessage readMessage(java.util.Date deadline) throws TimeoutException, IOException, InvalidObjectPointerException, InvalidClassPointerException, ClassNotFoundException, InvalidMessageClass; 
}
