/*
 * Encodes bytes, big-endian integers, booleans and sign-magnitude values onto an IOutputStream,
 * sending every write through writeExactly. writeExactly keeps writing until the whole range is
 * accepted, or throws TimeoutException once an optional deadline passes.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

public class StreamWriter {

    private IOutputStream oStream;

	public StreamWriter(IOutputStream oStream) {
		this.oStream = oStream;
	}

    public void flush() throws IOException {
        oStream.flush();
    }

	public void writeExactly(byte[] binValue, int start, int length, Date timeout)
			throws TimeoutException, IOException
	{
        int written = 0;

        while (written < length && (timeout == null || timeout.after(new Date()))) {
            int writtenNow = oStream.write(binValue, start + written, length - written, timeout);
            // A zero return adds nothing, and the loop retries the same range.
            if (writtenNow == 0) continue;
            written += writtenNow;
        }

        if (written < length) {
            throw new TimeoutException();
        }
	}

    public void writeExactly(byte[] binValue, Date dtTimeout)
            throws TimeoutException, IOException
    {
        writeExactly(binValue, 0, binValue.length, dtTimeout);
    }

	public void write(byte btValue, Date dtTimeout)
			throws TimeoutException, IOException
	{
        writeExactly(new byte[] {btValue}, 0, 1, dtTimeout);
	}

	public void writeSigned(byte btValue, Date timeout)
		throws TimeoutException, IOException
	{
		// Sign-magnitude form: a flag byte (0xFF if negative, 0 otherwise) followed by the
		// absolute value, so -5 becomes FF 05.
		boolean bMinus = btValue < 0;
		if (bMinus)
			btValue *= -1;

		write(bMinus, timeout);
		write(btValue, timeout);
	}

	public void writeShort(int shValue, Date dtTimeout)
			throws TimeoutException, IOException
	{
		byte[] binValue = new byte[2];

		// Only the low 16 bits are written, high byte first; 0x1234 becomes 12 34, and any higher
		// bits are dropped.
		binValue[0] = (byte) ((shValue & 0xFF00) >>> 8);
		binValue[1] = (byte) (shValue & 0xFF);

		writeExactly(binValue, 0, 2, dtTimeout);
	}

	public void write(int iValue, Date dtTimeout)
			throws TimeoutException, IOException
	{
		byte[] binValue = new byte[4];

		// Big-endian: 0x12345678 is written as 12 34 56 78.
		binValue[0] = (byte) ((iValue & 0xFF000000) >>> 24);
		binValue[1] = (byte) ((iValue & 0xFF0000) >>> 16);
		binValue[2] = (byte) ((iValue & 0xFF00) >>> 8);
		binValue[3] = (byte) (iValue & 0xFF);

		writeExactly(binValue, 0, 4, dtTimeout);
	}

	public void writeSigned(int iValue, Date timeout)
		throws TimeoutException, IOException
	{
		boolean bMinus = iValue < 0;
		if (bMinus)
			iValue *= -1;

		// Same layout as the byte form, so -300 goes out as FF followed by 00 00 01 2C.
		write(bMinus, timeout);
		write(iValue, timeout);
	}

	public void write(long lValue, Date dtTimeout)
			throws TimeoutException, IOException
	{
		// Eight bytes, most significant first, matching StreamReader.readLong.
		byte[] binValue = new byte[8];

		binValue[0] = (byte) ((lValue & 0xFF00000000000000L) >>> 56);
		binValue[1] = (byte) ((lValue & 0xFF000000000000L) >>> 48);
		binValue[2] = (byte) ((lValue & 0xFF0000000000L) >>> 40);
		binValue[3] = (byte) ((lValue & 0xFF00000000L) >>> 32);
		binValue[4] = (byte) ((lValue & 0xFF000000L) >>> 24);
		binValue[5] = (byte) ((lValue & 0xFF0000L) >>> 16);
		binValue[6] = (byte) ((lValue & 0xFF00L) >>> 8);
		binValue[7] = (byte) (lValue & 0xFFL);

        writeExactly(binValue, 0, 8, dtTimeout);
	}

	public void writeSigned(long lValue, Date timeout)
		throws TimeoutException, IOException
	{
		boolean bMinus = lValue < 0;
		if (bMinus)
			lValue *= -1;

		write(bMinus, timeout);
		write(lValue, timeout);
	}

	public void write(boolean bValue, Date timeout)
		throws TimeoutException, IOException
	{
		// True is written as 0xFF and false as 0; StreamReader.readBool treats any nonzero byte as
		// true.
		byte btValue = (bValue ? (byte)0xFF : 0);
		write(btValue, timeout);
	}

	/**
	 * Only converts the string to UTF-8 bytes and writes nothing; the caller must still send them,
	 * for example with writeExactly.
	 */
	public byte[] getBytes(String sValue) throws UnsupportedEncodingException {
		return sValue.getBytes("UTF-8");
	}
}
