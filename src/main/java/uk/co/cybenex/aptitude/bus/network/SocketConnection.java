package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

import uk.co.cybenex.aptitude.bus.exceptions.ConnectionClosedException;
import uk.co.cybenex.aptitude.bus.io.BufferedSocketReader;
import uk.co.cybenex.aptitude.log.LogUtil;

/**
 * Represents the socket connection. This class takes cares about reading data
 * from the socket and writing the data to the socket.
 */
public class SocketConnection extends Thread {
    private static final Logger LOGGER = LogUtil.getLogger();
    /**
     * Size of the single data buffer.
     */
    public static final int BUFFER_SIZE = 8192;
    /**
     * Socket will be used to connect with
     */
    private SocketChannel channel;
    private Selector selector;
    /**
     * Buffer used during write operation
     */
    private byte[] outputBuffer = new byte[BUFFER_SIZE];
    /**
     * Current position in output buffer
     */
    private int position;
    /**
     * Buffer used to read data from the socket. This buffer is used only from
     * the Run() method (not from any other thread)
     */
    private ByteBuffer inputBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    /**
     * Receives the incoming binary data read from the socket.
     */
    private BufferedSocketReader bufferedReader = null;
    private ReentrantReadWriteLock writeLock = new ReentrantReadWriteLock(true);
    private ReentrantReadWriteLock readLock = new ReentrantReadWriteLock(true);

    public BufferedSocketReader getReader() {
        return bufferedReader;
    }

    public void lockWrite() {
        writeLock.writeLock().lock();
    }

    public void unlockWrite() {
        writeLock.writeLock().unlock();
    }

    public boolean lockRead(long miliseconds) throws InterruptedException {
        return readLock.writeLock().tryLock(miliseconds, TimeUnit.MILLISECONDS);
    }

    public void unlockRead() {
        readLock.writeLock().unlock();
    }

    private boolean isInterrupted = false;

    void interruptMe() {
        isInterrupted = true;
        interrupt();
    }

    /**
     * Create new connection object. The channel is registered for read and
     * write readiness; incoming data is queued in the BufferedSocketReader.
     */
    public SocketConnection(SocketChannel channel) throws IOException {
        super("Aptitude socket connection");
        this.setDaemon(true);
        this.channel = channel;
        selector = Selector.open();
        this.channel.register(selector, SelectionKey.OP_READ
                | SelectionKey.OP_WRITE);
        bufferedReader = new BufferedSocketReader();
    }

    private static List<SocketConnection> allInstances = new ArrayList<SocketConnection>();

    public static boolean FINISH_SIGNALED = false;

    private void register() {
        synchronized (SocketConnection.class) {
            FINISH_SIGNALED = false;
            allInstances.add(this);
        }
    }

    private void unregister() {
        synchronized (SocketConnection.class) {
            allInstances.remove(this);
        }
    }

    /**
     * Sets flags that all thread should terminate.
     */
    public static void signalFinish() {
        synchronized (SocketConnection.class) {
            for (SocketConnection sc : allInstances) {
                sc.interruptMe();
            }
            FINISH_SIGNALED = true;
        }
    }

    /**
     * Read incoming data from the socket channel, and queue it in internal
     * buffer of the BufferedSocketReader
     */
    @Override
    public void run() {
        try {
            register();

            while (!this.isInterrupted) {

                selector.select(100);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = selectedKeys.iterator();
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    iterator.remove();

                    if (key.isReadable()) {
                        while (true) {
                            inputBuffer.clear();
                            int read = channel.read(inputBuffer);
                            if (read < 0) {
                                return;
                            }
                            if (read == 0) {
                                key.interestOps(SelectionKey.OP_READ);
                                break;
                            }

                            byte[] data = new byte[read];
                            inputBuffer.rewind();
                            inputBuffer.get(data);
                            bufferedReader.queue(data);

                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.fatal(e.getMessage(), e);
        } catch (Throwable e) {
            LOGGER.fatal(e.getMessage(), e);
        } finally {
            disconnect();
            unregister();
        }
    }

    /**
     * Closes the socket channel, and stop the thread.
     */
    public void disconnect() {
        try {
            if (reader != null) {
                reader.interrupt();
            }
            bufferedReader.disconnect();
            channel.close();
        } catch (Throwable t) {
        } // Don't care about exception here.
        try {
            selector.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Queue the binary buffer in internal output buffer. If the internal
     * buffer's length is equal to BUFFER_SIZE, the flush method is called.
     *
     * @param binBuffer
     *            Binary buffer, which must be send to remote server
     * @param start
     *            Start inside the binBuffer
     * @param length
     *            Length of to be sent data
     * @return Number of bytes queued. Returned value is equals or less than the
     * input 'length' parameter value.
     */
    public int queue(byte[] binBuffer, int start, int length)
            throws IOException {

        int maxToWrite = this.outputBuffer.length - position;
        int toWrite = length > maxToWrite ? maxToWrite : length;

        System.arraycopy(binBuffer, start, this.outputBuffer, position, toWrite);

        position += toWrite;

        if (position == this.outputBuffer.length) {
            flushOutput();
        }

        return toWrite;
    }

    private ByteBuffer output = ByteBuffer.allocate(BUFFER_SIZE);
    private MessageReader reader;

    /**
     * Actually send all data in the output buffer to the output stream
     * (socket).
     */
    public void flushOutput() throws IOException {
        try {

            if (!channel.isConnected()) {
                throw new ConnectionClosedException();
            }

            if (this.position > 0) {

                output.clear();
                output.put(this.outputBuffer, 0, this.position);

                output.mark();
                output.limit(this.position);
                output.position(0);

                while (output.hasRemaining()) {
                    channel.write(output);
                }

                // clear the buffer
                this.position = 0;
                selector.wakeup();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    public void registerReader(MessageReader reader) {
        this.reader = reader;
    }

    public boolean isConnected() {
        return (channel != null) && channel.isConnected() && channel.isOpen();
    }

}
