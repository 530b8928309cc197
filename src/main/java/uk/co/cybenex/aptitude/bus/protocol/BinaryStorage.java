package uk.co.cybenex.aptitude.bus.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.MemoryStreamReader;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.Deserializer;
import uk.co.cybenex.aptitude.bus.serialization.Serializer;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Simple structure that holds the data from a serializer.
 */
@MessageId("Cybenex.Aptitude.Common.Serialization.Messages.BinaryStorage")
public class BinaryStorage implements IMessage {

	protected Deserializer deserializer;
	protected Serializer serializer;

	protected MemoryStreamWriter output;
	protected MemoryStreamReader input;

	public BinaryStorage()
	{
	}

	/**
	 * Store data read from a given input stream.
	 *
	 * @param data
	 *            is the input stream of data to store
	 */
	public BinaryStorage(InputStream data) throws IOException
	{
		// Copies the whole stream into memory in 4096-byte chunks; the stream is not closed here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int read = 0;
		while ((read = data.read(b)) != -1) {
			baos.write(b, 0, read);
		}

		this.input = new MemoryStreamReader(baos.toByteArray());
		this.deserializer = new Deserializer(new StreamReader(this.input));
	}

	/**
	 * @return a serializer writing into the storage data
	 */
	public ISerializer getSerializer()
	{
		// Created lazily and reused, so repeated calls append to the same buffer rather than
		// starting afresh.
		if (this.serializer == null) {
			this.output = new MemoryStreamWriter();
			this.serializer = new Serializer(new StreamWriter(this.output));
		}
		return this.serializer;
	}

	/**
	 * @return a deserializer of the storage data
	 */
	public IDeserializer getDeserializer()
	{
		// Null until data has been read in or passed to the stream constructor.
		return this.deserializer;
	}

	@Override
	public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		// The stored data is read as a raw byte array
		this.input = new MemoryStreamReader(dr.readByteArray(timeout));
		this.deserializer = new Deserializer(new StreamReader(this.input));
	}

	/**
	 * When nothing was written through getSerializer, an integer 0 is sent in place of the byte
	 * array.
	 */
	@Override
	public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
	{
		// Data loaded through read or the stream constructor lives only in input, so writing such
		// a storage takes this empty path.
		byte[] buff = this.output == null ? null : this.output.toByteArray();
		if (buff == null) {
			sr.write(0, timeout);
		} else {
			sr.write(buff, timeout);
		}
	}
}
