/*
 * Holds a byte-array cell value and carries it over the serializer streams after
 * AttributeValue.write and read have handled the type mnemonic and null flag. writeValue adds its
 * own not-null flag, a long length and the raw bytes, and readValue consumes them in the same
 * order, filling the buffer chunk by chunk. The array is kept by reference, so getValue and
 * setValue share it with the caller, while clone copies it; equals and hashCode compare contents.
 */
package uk.co.cybenex.aptitude.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class BinaryAttributeValue extends AttributeValue<byte[]> {
	/**
	 * Class version
	 * 
	 */
	private static final long serialVersionUID = 412482799437992601L;

	/** Number of bytes requested from the stream at a time */
	private static final int READ_CHUNK_SIZE = 64 * 1024;

	private byte[] value;

	public BinaryAttributeValue(byte[] value) {
		super(AttributeType.BINARY);
		this.value = value;
	}

	@Override
	public String getValueAsString() {
		// Decodes with the platform default charset, the same one getBytes uses in
		// convertFromStringValue.
		return value != null ? new String(value) : null;
	}

	@Override
	public boolean isNull() {
		return value == null;
	}

	@Override
	public byte[] convertFromStringValue(String strValue) {
		return strValue == null ? null : strValue.getBytes();
	}

	@Override
	public byte[] getValue() {
		return value;
	}

	@Override
	public void setValue(byte[] value) {
		this.value = value;
	}

	@Override
	public void setNull() {
		this.value = null;
	}

	@Override
	public AttributeValue<byte[]> clone() {
		return new BinaryAttributeValue(value == null ? null : value.clone());
	}

	@Override
	protected void readValue(IDeserializer dr, Date timeout)
			throws TimeoutException, IOException {
		boolean isNotNull = dr.readBool(timeout);
		// The length is read even when the flag says null, because writeValue always writes one
		// (0L for null); skipping it would shift every later read.
		long size = dr.readLong(timeout);

		if (isNotNull) {
			// A negative size means a malformed stream, and a size above Integer.MAX_VALUE cannot
			// fit in one Java array.
			if (size < 0 || size > Integer.MAX_VALUE)
				throw new IOException("Invalid binary value size: " + size);

			// Reads the byte-array
			byte[] buffer = readBytes(dr, (int) size, timeout);
			setValue(buffer);
		}
	}

	private static byte[] readBytes(IDeserializer dr, int size, Date timeout)
			throws TimeoutException, IOException {
		// Capacity is capped at one chunk so a large declared size does not allocate up front; a
		// size of 200000 is read as 65536, 65536, 65536 and 3392 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size,
				READ_CHUNK_SIZE));
		int remaining = size;
		while (remaining > 0) {
			int chunk = Math.min(remaining, READ_CHUNK_SIZE);
			out.write(dr.readExactly(chunk, timeout));
			remaining -= chunk;
		}
		return out.toByteArray();
	}

	@Override
	protected void writeValue(ISerializer sr, Date timeout)
			throws TimeoutException, IOException {
		sr.write(!isNull(), timeout);
		if (isNull())
			sr.write(0L, timeout);
		else {
			byte[] v = getValue();
			sr.write((long) v.length, timeout);
			sr.writeExactly(v, timeout);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Arrays.hashCode pairs with the Arrays.equals used in equals, so equal contents give
		// equal hashes.
		result = prime * result + Arrays.hashCode(value);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinaryAttributeValue other = (BinaryAttributeValue) obj;
		if (!Arrays.equals(value, other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "" + truncate(getValueAsString(), 60);
	}

	private String truncate(String s, int length) {
		if (s == null || s.length() < length)
			return s;
		else {
			// For a 100-byte value the summary " ... (100 bytes)" is 16 characters, so 44
			// characters are kept and the result is 60 long.
			String summary = String.format(" ... (%d bytes)", value.length);

			return s.substring(0, Math.max(0, length - summary.length()))
					+ summary;
		}
	}
}
