/*
 * Contract for reading up to length bytes into a buffer before a deadline.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.util.Date;

public interface IInputStream {
    public int read(byte[] binBuffer, int start, int length, Date timeout) throws IOException;
}
