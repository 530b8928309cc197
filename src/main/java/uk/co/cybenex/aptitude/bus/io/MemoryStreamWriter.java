/*
 * Collects written bytes in memory for later retrieval through toByteArray; each write takes the
 * whole range at once, and the timeout is ignored.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import uk.co.cybenex.aptitude.log.LogUtil;

public class MemoryStreamWriter implements IOutputStream {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void flush() throws IOException {
        buffer.flush();
    }

    /**
     * Closes the buffer whatever the valid flag says; a close failure is logged as fatal rather
     * than thrown.
     */
    @Override
    public void releaseOutput(boolean valid) {
        try {
            buffer.close();
        } catch (IOException e) {
            LogUtil.getLogger().fatal(e.getMessage(), e);
        }
    }

    @Override
    public int write(byte[] binBuffer, int start, int length, Date timeout) throws IOException {
        buffer.write(binBuffer, start, length);
        return length;
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
