/*
 * Hands writes straight to a SocketConnection's queue and flushes that connection on demand; the
 * timeout argument is not used.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.util.Date;

import uk.co.cybenex.aptitude.bus.network.SocketConnection;

public class BufferedSocketWriter implements IOutputStream {
    private SocketConnection connection = null;
    public BufferedSocketWriter(SocketConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void flush() throws IOException {
        connection.flushOutput();
    }

    /**
     * Flushes only when the output was marked valid; a flush failure is printed, not thrown to the
     * caller.
     */
    @Override
    public void releaseOutput(boolean valid) {
        if (valid) {
            try {
                connection.flushOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int write(byte[] binBuffer, int start, int length, Date timeout) throws IOException {
        return connection.queue(binBuffer, start, length);
    }
}
