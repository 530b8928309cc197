/*
 * Writes values and IMessage graphs to a StreamWriter in the tagged layout that Deserializer
 * reads. Messages are written by reference: the first time an object or class appears, it is
 * appended to a history and written in full; later occurrences write only its index. The histories
 * persist until clearHistory, so one instance writes one continuous sequence of ids.
 */
package uk.co.cybenex.aptitude.bus.serialization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolDictionary;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class Serializer implements ISerializer {
	private List<Class<? extends IMessage>>	classes	= new ArrayList<Class<? extends IMessage>>();

	private List<IMessage>					objects	= new ArrayList<IMessage>();

	private StreamWriter					streamWriter;

	public Serializer(StreamWriter streamWriter) {
		this.streamWriter = streamWriter;
	}


	@Override
	public void writeExactly(byte[] buff, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.writeExactly(buff, timeout);
	}


	/**
	 * Raw byte writes carry no type tag, unlike the int and long writes.
	 */
	@Override
	public void write(byte btValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.write(btValue, timeout);
	}

	@Override
	public void writeSigned(byte btValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.writeSigned(btValue, timeout);
	}


	@Override
	public void writeShort(int shValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.write(SerializationHelper.uint16, timeout);
		streamWriter.writeShort(shValue, timeout);
	}


	@Override
	public void write(int iValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.write(SerializationHelper.uint32, timeout);
		streamWriter.write(iValue, timeout);
	}


	@Override
	public void write(byte[] buff, Date timeout) throws TimeoutException, IOException {
		write(buff.length, timeout);
		streamWriter.writeExactly(buff, timeout);
	}


	@Override
	public void writeSigned(int iValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.write(SerializationHelper.int32, timeout);
		streamWriter.writeSigned(iValue, timeout);
	}


	@Override
	public void write(long lValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.write(SerializationHelper.uint64, timeout);
		streamWriter.write(lValue, timeout);
	}


	@Override
	public void writeSigned(long lValue, Date timeout) throws TimeoutException,
		IOException {
		streamWriter.write(SerializationHelper.int64, timeout);
		streamWriter.writeSigned(lValue, timeout);
	}

	/**
	 * A null string is written as an empty one, and the reader cannot tell the two apart. The
	 * length is that of the encoded bytes, not the character count.
	 */
	@Override
	public void write(String sValue, Date timeout) throws TimeoutException, IOException {
		if (sValue == null) {
			sValue = "";
		}
		byte[] bytes = streamWriter.getBytes(sValue);
		write(bytes.length, timeout);
		streamWriter.writeExactly(bytes, timeout);
	}

	@Override
	public void write(boolean bValue, Date timeout) throws TimeoutException, IOException {
		streamWriter.write(SerializationHelper.boolt, timeout);
		streamWriter.write(bValue, timeout);
	}


	@Override
	public void write(String[] value, Date timeout) throws TimeoutException, IOException {
		write(value.length, timeout);

		for (int i = 0; i < value.length; i++) {
			write(value[i], timeout);
		}
	}




	/**
	 * Writing A and then B of the same class, followed by A again, gives ids 0, 1 and 0; the class
	 * name follows only A's first class id.
	 */
	@Override
	public void write(IMessage message, Date timeout) throws TimeoutException, IOException {
		if (message == null) {
			// null...
			write(SerializationHelper.NULL_OBJECT_ID,timeout);
			return;
		}
		// indexOf compares with equals, so two distinct but equal messages are written once and
		// read back as one shared instance.
		int objectId = objects.indexOf(message);
		if (objectId == -1) {
			// new object; this covers the cases when ids are reset...
			objectId = objects.size();
			// The object is recorded before its contents are written, so a reference back to it
			// from its own fields becomes a short id instead of recursing.
			objects.add(message);

			// outputs the id
			write(objectId,timeout);

			Class<? extends IMessage> clazz = message.getClass();
			int clazzId = classes.indexOf(clazz);
			// A class id equal to the list size tells the reader that a class name string follows.
			if (clazzId == -1) {


				clazzId = classes.size();

				classes.add(clazz);



				write(clazzId,timeout);

				write(ProtocolDictionary.getIdForSerializableHandler(clazz),timeout);
			}
			else
			{
				// already written out
				write(clazzId,timeout);
			}

			// writes the message object contents
			message.write(this,timeout);
		} else {
			// old object; we just fetch by id
			write(objectId,timeout);
		}
	}

	public void clearHistory() {
		objects.clear();
		classes.clear();
	}


	/**
	 * The file is opened without append, so it is overwritten, and it is closed even when writing
	 * fails.
	 */
	public static void dump(String filePath, IMessage message) throws IOException, TimeoutException {
		FileOutputStream fio = new FileOutputStream(new File(filePath), false);

		try {
			appendToStream(fio, message);
		}
		finally
		{
			fio.close();
		}


	}


	/**
	 * Serializes into memory first with a fresh serializer and no timeout, so the target stream
	 * receives nothing if serialization throws.
	 */
	public static void appendToStream(OutputStream stream, IMessage message) throws TimeoutException, IOException {
		// appends a serialised message onto the supplied stream

		MemoryStreamWriter memory = new MemoryStreamWriter();
		Serializer sr = new Serializer(new StreamWriter(memory));
		sr.write(message, null);

		memory.flush();
		stream.write(memory.toByteArray());
	}

}
