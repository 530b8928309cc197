/*
 * Reads from a fixed byte array, all or nothing: asking for more bytes than remain copies none and
 * returns -1, which StreamReader reports as a closed connection.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class MemoryStreamReader implements IInputStream {
    private ByteBuffer buffer = null;

    public MemoryStreamReader(byte[] buffer) {
        this.buffer = ByteBuffer.wrap(buffer);
    }

    @Override
    public int read(byte[] binBuffer, int start, int length, Date timeout) throws IOException {
        if (buffer.remaining() < length) {
            return -1;
        }
        buffer.get(binBuffer, start, length);
        return length;
    }
}
