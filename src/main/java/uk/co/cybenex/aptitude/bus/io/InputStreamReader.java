/*
 * Wraps a standard InputStream as an IInputStream and ignores the timeout, so a read may block and
 * returns -1 at end of stream.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class InputStreamReader implements IInputStream {
    private InputStream stream;

    public InputStreamReader(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public int read(byte[] b, int off, int len, Date timeout) throws IOException {
        return stream.read(b, off, len);
    }
}
