/*
 * Contract for deadline-bound byte writes, flushing, and releasing output with a validity flag.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.util.Date;

public interface IOutputStream {
    public int write(byte[] binBuffer, int start, int length, Date timeout) throws IOException;
    public void flush() throws IOException;

    void releaseOutput(boolean valid);
}
