/*
 * Reads values and message graphs back from a StreamReader in the tagged layout that Serializer
 * writes. Most scalar reads first check a one-byte type tag and then read the value; strings and
 * byte arrays are a tagged int length followed by raw bytes. readMessage rebuilds messages by id:
 * each new object and each new class takes the next index in two history lists that persist across
 * calls, so later ids refer back to earlier instances. Each independent message therefore needs a
 * fresh instance, or reset or clearHistory between messages.
 */
package uk.co.cybenex.aptitude.bus.serialization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.InputStreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolDictionary;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidClassPointerException;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidMessageClass;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidObjectPointerException;

public class Deserializer implements IDeserializer {
	/**
	 * Classes in order of first appearance; a class id on the stream is an index into this list.
	 */
	protected List<Class<? extends IMessage>>	classes	= new ArrayList<Class<? extends IMessage>>();

	/**
	 * Messages in order of creation; an object id is an index here, and a new object must carry
	 * exactly the current size.
	 */
	protected List<IMessage>					objects	= new ArrayList<IMessage>();
	private StreamReader streamReader;

	/**
	 * Caps a single read and initial capacities, so a large declared length does not allocate its
	 * full size before the bytes arrive.
	 */
	private static final int					READ_CHUNK_SIZE	= 8192;

	public Deserializer(StreamReader streamReader) {
		this.streamReader = streamReader;
	}

	/**
	 * The assert only acts when assertions are enabled; the if throws IOException on a mismatch
	 * either way.
	 */
	private void checkType(byte expected, Date timeout)
			throws TimeoutException, IOException {
		byte typeIdent = getStreamReader().readByte(timeout);
		assert (typeIdent == expected);
		if (typeIdent != expected) {
			throw new IOException("Incorrect message type, expected type "
					+ Integer.toHexString(expected) + ", encountered "
					+ Integer.toHexString(typeIdent));
		}
	}

	public void reset() {
		classes = new ArrayList<Class<? extends IMessage>>();
		objects = new ArrayList<IMessage>();
	}

	private static int checkLength(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Read invalid length value.");
		}
		return length;
	}

	/**
	 * Reads in pieces of at most READ_CHUNK_SIZE and reuses one chunk array, so 20000 bytes are
	 * read as 8192, 8192 and 3616. A length of zero returns an empty array without touching the
	 * stream.
	 */
	private byte[] readBytes(int length, Date timeout)
			throws TimeoutException, IOException {
		checkLength(length);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
		byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
		int remaining = length;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			byte[] part = (count == chunk.length) ? chunk : new byte[count];
			getStreamReader().readExactly(part, timeout);
			buffer.write(part, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	@Override
	public byte[] readExactly(int length, Date timeout)
			throws TimeoutException, IOException {
		return readBytes(length, timeout);
	}

	@Override
	public byte readByte(Date timeout) throws TimeoutException, IOException {
		return getStreamReader().readByte(timeout);
	}

	/**
	 * No type tag is checked here: a sign flag comes first, then a magnitude that must not be
	 * negative, so true then 5 gives -5.
	 */
	@Override
	public byte readByteSigned(Date timeout) throws TimeoutException, IOException {
		boolean minus = getStreamReader().readBool(timeout);
		byte value = getStreamReader().readByte(timeout);
		if (value < 0)
		{
			throw(new IOException("Read invalid integer value."));
		}
		if (minus)
		{
			value *= -1;
		}
		return value;

	}

	@Override
	public int readShort(Date timeout) throws TimeoutException, IOException {
		checkType(SerializationHelper.uint16, timeout);
		return getStreamReader().readShort(timeout);
	}

	@Override
	public int readInt(Date timeout) throws TimeoutException, IOException {
		checkType(SerializationHelper.uint32, timeout);
		return getStreamReader().readInt(timeout);
	}

	/**
	 * Same sign-and-magnitude layout as readByteSigned, but preceded by the int32 tag.
	 */
	@Override
	public int readIntSigned(Date timeout) throws TimeoutException, IOException {
		checkType(SerializationHelper.int32, timeout);
		boolean minus = getStreamReader().readBool(timeout);
		int value = getStreamReader().readInt(timeout);
		if (value < 0)
		{
			throw(new IOException("Read invalid integer value."));
		}
		if (minus)
		{
			value *= -1;
		}
		return value;
	}

	@Override
	public long readLong(Date timeout) throws TimeoutException, IOException {
		checkType(SerializationHelper.uint64, timeout);
		return getStreamReader().readLong(timeout);
	}

	@Override
	public long readLongSigned(Date timeout) throws TimeoutException, IOException {
		checkType(SerializationHelper.int64, timeout);
		boolean minus = getStreamReader().readBool(timeout);
		long value = getStreamReader().readLong(timeout);
		if (value < 0)
		{
			throw(new IOException("Read invalid integer value."));
		}
		if (minus)
		{
			value *= -1;
		}
		return value;
	}

	/**
	 * The length arrives as a uint32-tagged int. Serializer writes null strings as empty, so null
	 * never comes back from this method.
	 */
	@Override
	public String readString(Date timeout) throws TimeoutException,
			IOException {
		int length = checkLength(readInt(timeout));
		return getStreamReader().readStringContent(length, timeout);
	}

	@Override
	public boolean readBool(Date timeout) throws TimeoutException, IOException {
		checkType(SerializationHelper.boolt, timeout);
		return getStreamReader().readBool(timeout);
	}

	@Override
	public byte[] readByteArray(Date timeout) throws TimeoutException,
			IOException {
		int length = readInt(timeout);
		return readBytes(length, timeout);
	}

	@Override
	public String[] readStringArray(Date timeout) throws TimeoutException,
			IOException {
		// The capacity cap avoids preallocating for a large declared count; the list still grows
		// to hold every element.
		int arrayLength = checkLength(readInt(timeout));
		List<String> list = new ArrayList<String>(Math.min(arrayLength, READ_CHUNK_SIZE));
		for (int i = 0; i < arrayLength; i++) {
			list.add(readString(timeout));
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * With two objects already known, id 2 announces a new object, while ids 0 and 1 return the
	 * stored instances.
	 */
	@Override
	public IMessage readMessage(Date timeout)
			throws TimeoutException, IOException,
			InvalidObjectPointerException, InvalidClassPointerException,
			ClassNotFoundException, InvalidMessageClass {
		int messageId = readInt(timeout);

		// Tested before the range checks, because the null id is negative and would otherwise fail
		// as an invalid pointer.
		if (messageId == SerializationHelper.NULL_OBJECT_ID) {
			// null written by the serializer
			return null;
		}
		// Other negative ids pass this check and then fail in objects.get as an invalid pointer.
		if (messageId > objects.size()) {
			throw new InvalidObjectPointerException();
		}
		if (messageId == objects.size()) {
			// new message...
			int classId = readInt(timeout);
			// An id equal to the class count is followed by a class name; a smaller id reuses a
			// class that was already read.
			if (classId > classes.size()) {
				throw new InvalidClassPointerException();
			}
			Class<? extends IMessage> clazz = null;
			if (classId == classes.size()) {
				// using class name
				String id = readString(timeout);
				clazz = ProtocolDictionary.getHandlerForId(id);
				classes.add(clazz);
			} else {
				// using a class id
				try {
					clazz = classes.get(classId);
				} catch (IndexOutOfBoundsException e) {
					throw new InvalidClassPointerException();
				}
			}

			IMessage newMessage = null;
			try {
				// The class needs an accessible no-argument constructor; if it cannot be
				// instantiated, InvalidMessageClass is thrown.
				newMessage = clazz.newInstance();
			} catch (InstantiationException e) {
				throw new InvalidMessageClass();
			} catch (IllegalAccessException e) {
				throw new InvalidMessageClass();
			}
			// The object is registered before its content is read, as Serializer does, so
			// references to it from inside its own fields resolve to this instance.
			objects.add(newMessage);
			newMessage.read(this, timeout);
			return newMessage;
		} else {
			try {
				return objects.get(messageId);
			} catch (IndexOutOfBoundsException e) {
				throw new InvalidObjectPointerException();
			}
		}
	}

	/**
	 * Empties both histories in place; without this, a reused instance would offset new ids by the
	 * earlier ones.
	 */
	public void clearHistory() {
		objects.clear();
		classes.clear();
	}

	public static IMessage readFromStream(InputStream stream)
			throws InvalidObjectPointerException,
			InvalidClassPointerException, InvalidMessageClass,
			TimeoutException, IOException, ClassNotFoundException {
		Deserializer dr = new Deserializer(new StreamReader(
				new InputStreamReader(stream)));
		// A null timeout is passed through to the stream reader unchanged.
		return dr.readMessage(null);
	}

	public static IMessage readFromFile(String filePath)
			throws InvalidObjectPointerException, InvalidClassPointerException,
			InvalidMessageClass, FileNotFoundException, TimeoutException,
			IOException, ClassNotFoundException {
		try (FileInputStream fis = new FileInputStream(new File(filePath))) {
			return readFromStream(fis);
		}
	}

	public StreamReader getStreamReader() {
		return streamReader;
	}
}
