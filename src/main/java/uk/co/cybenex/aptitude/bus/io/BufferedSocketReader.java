/*
 * Turns byte chunks pushed in from outside into a pull-style input stream. Each chunk given to
 * queue is kept whole, and read drains one chunk at a time, remembering how far into the current
 * chunk it has copied. After disconnect, any read that has no chunk in hand throws
 * ConnectionClosedException.
 */
package uk.co.cybenex.aptitude.bus.io;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uk.co.cybenex.aptitude.bus.exceptions.ConnectionClosedException;

public class BufferedSocketReader implements IInputStream {
    private BlockingQueue<byte[]> input = new LinkedBlockingQueue<byte[]>();
    /**
     * The chunk being drained and the next unread index in it; both are reset together once the
     * chunk is used up.
     */
    private byte[] current = null;
    private int position = 0;
    private boolean disconnected = false;

    public void queue(byte[] rawData) {
        try {
            input.put(rawData);
        } catch (InterruptedException ignored) {}
    }

    @Override
    public int read(byte[] binBuffer, int start, int length, Date timeout) throws IOException {
        if (current == null) {
            if (disconnected) throw new ConnectionClosedException();
            long waitTime = 100;
            if (timeout != null) waitTime = timeout.getTime() - System.currentTimeMillis();
            if (waitTime < 0) return 0;
            try {
                current = input.poll(waitTime / 100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {}
            if (current == null) return 0;
        }

        int read = 0;
        int maxToCopy = current.length - position;
        // Copies no more than what is left of the current chunk, so one call never spans two
        // chunks; e.g. with 10 bytes left and a length of 64 it returns 10.
        int toCopy = length > maxToCopy ? maxToCopy : length;
        System.arraycopy(current, position, binBuffer, start, toCopy);
        position += toCopy;
        read += toCopy;
        if (position == current.length) {
            current = null;
            position = 0;
        }
        return read;
    }

    public void disconnect() {
        disconnected = true;
    }
}
