/*
 * Decodes big-endian numbers, flags and UTF-8 strings from an IInputStream under an optional
 * absolute deadline. Every typed read goes through readExactly, and all reads share one stream
 * position, so fields must be read in the order they were written.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.exceptions.ConnectionClosedException;

public class StreamReader {
    private IInputStream stream;

    public StreamReader(IInputStream inputStream) {
        stream = inputStream;
    }

    public void readExactly(byte[] binBuffer, int iStart, int iLength, Date dtTimeout)
            throws TimeoutException, IOException {
        int iBytesRead = 0;
        int iBytesReadNow;
        // A null deadline means no time limit, and a zero-byte read just loops again; e.g. 6 bytes
        // arriving as 4 then 2 finish after two calls, at offsets start and start+4.
        while ((iBytesRead < iLength) && ((dtTimeout == null) || dtTimeout.after(new Date()))) {
            iBytesReadNow = stream.read(binBuffer, iStart + iBytesRead,
                    iLength - iBytesRead, dtTimeout);
            if (iBytesReadNow < 0)
                throw new ConnectionClosedException();

            iBytesRead += iBytesReadNow;
        }

        // Reached only when the deadline passed first; a zero length never throws, even with an
        // expired deadline.
        if (iBytesRead < iLength)
            throw new TimeoutException();
    }


    public void readExactly(byte[] binBuffer, Date dtTimeout) throws TimeoutException, IOException {
        readExactly(binBuffer, 0, binBuffer.length, dtTimeout);
    }

    public byte readByte(Date dtTimeout) throws TimeoutException, IOException {
        byte[] binBuffer = new byte[1];
        readExactly(binBuffer, dtTimeout);
        return binBuffer[0];
    }

    public int readShort(Date dtTimeout) throws TimeoutException, IOException {
        byte[] binBuffer = new byte[2];
        readExactly(binBuffer, dtTimeout);
        // The final mask keeps the result in 0..65535; bytes 0x01 0x02 give 258.
        return (((binBuffer[0] & 0xFF) << 8) | (binBuffer[1] & 0xFF)) & 0xFFFF;
    }

    public int readUnsignedInt(Date dtTimeout) throws TimeoutException, IOException {
        // Reads a two-byte flag and then a four-byte magnitude; a flag of 1 negates the value, and
        // any other flag leaves it as read.
        int sign = readShort(dtTimeout);
        int val = readInt(dtTimeout);
        return (sign == 1 ? -val : val);
    }

    public int readInt(Date dtTimeout) throws TimeoutException, IOException {
        byte[] binBuffer = new byte[4];
        readExactly(binBuffer, dtTimeout);
        return ((binBuffer[0] & 0xFF) << 24) | ((binBuffer[1] & 0xFF) << 16)
                | ((binBuffer[2] & 0xFF) << 8) | (binBuffer[3] & 0xFF);
    }

    public long readLong(Date dtTimeout) throws TimeoutException, IOException {
        byte[] binBuffer = new byte[8];
        readExactly(binBuffer, dtTimeout);
        // The 0xFFL masks widen each byte to long before shifting, so shifts past 31 bits land
        // correctly and each byte counts as unsigned.
        return ((binBuffer[0] & 0xFFL) << 56) | ((binBuffer[1] & 0xFFL) << 48)
                | ((binBuffer[2] & 0xFFL) << 40) | ((binBuffer[3] & 0xFFL) << 32)
                | ((binBuffer[4] & 0xFFL) << 24) | ((binBuffer[5] & 0xFFL) << 16)
                | ((binBuffer[6] & 0xFFL) << 8) | (binBuffer[7] & 0xFFL);
    }

    public String readStringContent(int stringLength, Date dtTimeout)
            throws TimeoutException, IOException {
        if (stringLength < 0)
            throw new IOException("Invalid string length: " + stringLength);
        // Reads in chunks of at most 8192 bytes; 20000 reads as 8192, 8192 and 3616, while a
        // length of 0 reads nothing and returns an empty string.
        int chunkSize = Math.min(stringLength, 8192);
        ByteArrayOutputStream content = new ByteArrayOutputStream(chunkSize);
        byte[] binBuffer = new byte[chunkSize];
        int remaining = stringLength;
        while (remaining > 0) {
            int toRead = Math.min(remaining, binBuffer.length);
            readExactly(binBuffer, 0, toRead, dtTimeout);
            content.write(binBuffer, 0, toRead);
            remaining -= toRead;
        }
        return new String(content.toByteArray(), "UTF-8");
    }

    public boolean readBool(Date dtTimeout) throws TimeoutException, IOException {
        byte btValue = readByte(dtTimeout);
        return (btValue != 0);
    }
}
