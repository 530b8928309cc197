/*
 * Declares the write side of message serialization, matching IDeserializer. Each method writes one
 * kind of value and takes a deadline Date, with TimeoutException declared for running past it.
 * IMessage.write receives an implementation to emit its fields.
 */
package uk.co.cybenex.aptitude.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Defines interface of serializer.
 */
public interface ISerializer {
	public void writeExactly(byte[] buffer, Date deadline) throws TimeoutException, IOException;
	public void write(byte val, Date deadline) throws TimeoutException, IOException;
	/**
	 * The signed methods take the same Java types as the matching write overloads, so the method
	 * name, not the argument type, selects the signed form.
	 */
	public void writeSigned(byte val, Date deadline) throws TimeoutException, IOException;
	public void writeShort(int val, Date deadline) throws TimeoutException, IOException;
	public void write(int val, Date deadline) throws TimeoutException, IOException;
	public void write(byte[] val, Date deadline) throws TimeoutException, IOException;
	public void writeSigned(int val, Date deadline) throws TimeoutException, IOException;
	public void write(long val, Date deadline) throws TimeoutException, IOException;
	public void writeSigned(long val, Date deadline) throws TimeoutException, IOException;
	public void write(String val, Date deadline) throws TimeoutException, IOException;
	public void write(boolean val, Date deadline) throws TimeoutException, IOException;
	public void write(String[] val, Date deadline) throws TimeoutException, IOException;
	public void write(IMessage val, Date deadline) throws TimeoutException, IOException;
}
