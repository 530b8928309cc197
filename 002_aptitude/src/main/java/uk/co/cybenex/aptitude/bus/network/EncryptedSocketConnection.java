/*
 * Runs a TLS connection over a socket channel using an SslEngineWrapper that works on its own
 * thread. Writers call queue() while holding the write lock; it fills an 8192-byte plaintext
 * buffer, and each full or handed-over buffer goes into buffersToSend and wakes the selector. The
 * run() loop selects on the channel and passes queued plaintext to the wrapper for encryption, but
 * only after the initial handshake is done. It also moves decrypted buffers into bufferedReader,
 * feeds raw packets read from the socket to the wrapper, and writes the wrapper's encrypted
 * buffers out. When the loop ends, it removes its listeners, closes the wrapper, joins the
 * wrapper's thread, disconnects and unregisters.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

import uk.co.cybenex.aptitude.bus.exceptions.ConnectionClosedException;
import uk.co.cybenex.aptitude.log.LogUtil;

public class EncryptedSocketConnection extends SocketConnection {

    /**
     * CLIENT runs the engine in client mode without the default context; TEST_SERVER loads a key
     * store file and runs the engine in server mode.
     */
    public enum Mode {
        CLIENT,
        TEST_SERVER,
    };

    public EncryptedSocketConnection(SocketChannel sock, Mode mode) throws IOException {
        super(sock);

        switch (mode) {
            case CLIENT:
                sslWrapper = new SslEngineWrapper(new SslEngineWrapper.Params().
                        setUseDefaultContext(false)
                );
                sslWrapper.setUseClientMode(true);
                break;

            case TEST_SERVER:
                sslWrapper = new SslEngineWrapper(new SslEngineWrapper.Params().
                        setUseDefaultContext(false).
                        setKeyStorePath("keystore.jks").
                        setKeyStorePass("<keystore-password>")
                );
                sslWrapper.setUseClientMode(false);
                break;

            default:
                break;
        }

        // The wrapper thread starts here, before run() registers its listeners, so the handshake
        // can begin before the loop starts.
        sslWrapperThread = new Thread(sslWrapper,"ssl wrapper");
        sslWrapperThread.start();

        log("sslWrapperThread.isDaemon() == " + sslWrapperThread.isDaemon());
        currentOutputBuffer = ByteBuffer.allocate(8192);
        // A zero-capacity buffer has remaining() == 0, so doSelect asks for OP_WRITE only once the
        // wrapper has encrypted data.
        bufferBeingSent = ByteBuffer.allocate(0);
        log(this.toString());
    }

    /**
     * While the handshake is unfinished or the connection is closing, queued buffers stay in
     * buffersToSend and are retried on a later pass; the handshake listener wakes the selector so
     * that pass comes promptly.
     */
    private void processWaitingBuffers() throws InterruptedException {
        // encrypt buffers queued for sending
        if (!buffersToSend.isEmpty()) {
            log("Number of buffers waiting to be encrypted and send out: " + buffersToSend.size());

            if (!sslWrapper.isInitialHandshakeDone()) {
                log("However, initial SSL handshake hasn't been finished yet so the buffers can't be processed now.");

            } else if (closing) {
                log("However, we are closing so the buffers can't be processed.");
            } else {

                ByteBuffer buf;
                while (null != (buf = buffersToSend.poll())) {
                    sslWrapper.encrypt(buf);
                    log("Buffer passed to SslWrapper for encrypting");
                }
            }
        }
    }

    /**
     * Each decrypted buffer must already be flipped and hold data; the buffers are handed to
     * bufferedReader in the order the wrapper produced them.
     */
    private void processDecryptedBuffers() {
        ByteBuffer buf;
        while (null != (buf = sslWrapper.pollDecrypted())) {
            assert buf.position() == 0;
            assert buf.remaining() > 0;
            bufferedReader.queue(buf);
        }
    }

    /**
     * Read interest is always set, but write interest is added only when data is pending, since a
     * writable socket would otherwise make select return at once on every pass. For example, rem
     * == 0 and enc == 2 gives OP_READ | OP_WRITE. The 1000 ms timeout means the interrupt flags
     * are checked at least about once a second.
     */
    private void doSelect() throws InterruptedException, IOException {

        int ops = SelectionKey.OP_READ;

        final int rem = bufferBeingSent.remaining();
        final int enc = sslWrapper.countEncrypted();
        log("bufferBeingSent.remaining()==" + rem + " sslWrapper.countEncrypted()==" + enc);

        // only ask for writability when there is something to write
        if (rem > 0 || enc > 0) {
            ops |= SelectionKey.OP_WRITE;
        }
        selectionKey.interestOps(ops);

        log("select()ing ops: " + selectionKey.interestOps());
        selector.select(1000);
        log("select() done");
    }

    @Override
    public void interruptMe() {
        log("interruptMe() for EnSoCo");
        // Setting the flag and waking the selector lets the loop see the request without waiting
        // for the select timeout.
        isInterrupted = true;
        selector.wakeup();
    }

    @Override
    public void run() {
        log("isDaemon() == " + isDaemon());

        // Both listeners only wake the selector, so new encrypted data or a finished handshake is
        // handled on the next pass instead of after the timeout.
        SslEngineWrapper.NewBufferAvailable bufListener = enc -> {
            log("buffer listener is waking up selector (enc==" + enc + ")");
            selector.wakeup();
        };

        SslEngineWrapper.InitialHandshakeDone hsListener = () -> {
            log("handshake listener is waking up selector");
            selector.wakeup();
        };

        try {
            sslWrapper.registerListener(bufListener);
            sslWrapper.registerListener(hsListener);
            register();

            while (true) {
                boolean b = isInterrupted();
                // After an interrupt, the wrapper is closed and no more plaintext is encrypted,
                // but the loop keeps going; it leaves only through a return on end of stream or
                // through an exception.
                if (b || isInterrupted) {
                    log("isInterrupted() was " + b + " and isInterrupted is " + isInterrupted);
                    sslWrapper.close();
                    closing = true;
                }

                doSelect();

                // Buffers queued while select was blocked are encrypted, and decrypted data is
                // delivered, on every pass, even when no key is ready.
                processWaitingBuffers();

                processDecryptedBuffers();

                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                // Only one key is registered on this selector, so at most one key can be selected.
                assert selectedKeys.size() <= 1;

                for(SelectionKey key : selectedKeys) {
                    assert key == selectionKey;
                    log("SelectionKey's interestOps: " + key.interestOps());
                    assert (key.interestOps()  & SelectionKey.OP_READ) != 0;

                    if(key.isReadable()) {
                        log("key is readable");
                        while (true) {
                            // Each buffer is sized to the engine's packet buffer size so that one
                            // read can hold a whole TLS record. Reading repeats until the channel
                            // returns 0 bytes; -1 means the peer closed, and the return runs the
                            // teardown in finally.
                            ByteBuffer buf = ByteBuffer.allocate(sslWrapper.
                                    getEngine().
                                    getSession().
                                    getPacketBufferSize()
                            );
                            int read = channel.read(buf);
                            if (read < 0) {
                                log("leaving as read on channel returned " + read + " which means connection is closed");
                                return;
                            } else if (read == 0) {
                                break;
                            }
                            buf.flip();
                            sslWrapper.decrypt(buf);
                        }
                    }

                    // A buffer that was only partly written stays in bufferBeingSent across
                    // passes; a new one is polled from the wrapper only once it is empty. Writing
                    // 0 bytes means the socket cannot take more, and the leftover keeps OP_WRITE
                    // set on the next select.
                    if(key.isWritable()) {
                        int totalWritten = 0;
                        log("key is writable");
                        while (true) {
                            if (bufferBeingSent.remaining() == 0) {
                                ByteBuffer buf = sslWrapper.pollEncrypted();
                                if(buf == null) {
                                    break;
                                } else {
                                    assert buf.remaining() > 0;
                                    bufferBeingSent = buf;
                                }
                            }

                            final int toWrite = bufferBeingSent.remaining();
                            final int written = channel.write(bufferBeingSent);
                            if(written < 0) {
                                log("leaving as write on channel returned " + written + " which means connection is closed");
                                return;
                            } else if(written == 0) {
                                break;
                            }
                            totalWritten += written;
                            assert bufferBeingSent.remaining() + written == toWrite;
                        }
                        log("total bytes written: " + totalWritten);
                    }
                }

                // The selector does not remove selected keys on its own, so without clearing them
                // the next pass would act on stale readiness.
                selectedKeys.clear();
            }

        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error("{}", e.getMessage(), e);
        } catch (Throwable e) {
            e.printStackTrace();
            LOGGER.error("{}", e.getMessage(), e);
        } finally {

            // Teardown order: remove the listeners, close the wrapper, interrupt and join its
            // thread, then disconnect the socket and unregister the connection.
            log("finalizing " + this);

            try {
                log("unregistering listeners from SslWrapper");
                sslWrapper.unregisterListener(hsListener);
                sslWrapper.unregisterListener(bufListener);
                log("closing SslWrapper");
                sslWrapper.close();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            log("interrupting sslWrapperThread");
            sslWrapperThread.interrupt();

            log("joining sslWrapperThread");
            try {
                sslWrapperThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            log("disconnecting");
            this.disconnect();

            log("unregistering");
            this.unregister();

            log("all done");
        }
    }

    @Override
    public int queue(byte[] binBuffer, int start, int length) throws IOException {
        log("queuing binBuffer start==" + start + " length==" + length);

        assert writeLock.isWriteLocked();

        // hand over the current buffer early if it is at least half full and the data won't fit
        if (length > currentOutputBuffer.remaining()) {
            if( currentOutputBuffer.remaining() * 2 <= currentOutputBuffer.capacity()) {
                processCurrentOutputBuffer();
            }
        }

        int maxToWrite = currentOutputBuffer.remaining();
        final int toWrite = length > maxToWrite ? maxToWrite : length;
        currentOutputBuffer.put(binBuffer, start, toWrite);

        if (currentOutputBuffer.remaining() == 0) {
            processCurrentOutputBuffer();
        }
        return toWrite;
    }

    /**
     * Throws ConnectionClosedException if the wrapper is closed or the channel is not connected.
     * An empty buffer is not queued. Otherwise a fresh 8192-byte buffer replaces it, and the old
     * one is flipped for reading, queued and the selector is woken.
     */
    private void processCurrentOutputBuffer() throws IOException {
        assert writeLock.isWriteLocked();
        try {

            if (sslWrapper.isClosed() || !channel.isConnected()) {
                throw new ConnectionClosedException();
            }

            if (currentOutputBuffer.position() > 0) {
                ByteBuffer buf = currentOutputBuffer;
                currentOutputBuffer = ByteBuffer.allocate(8192);
                buf.flip();

                buffersToSend.add(buf);
                selector.wakeup();
            }
        }
        catch(RuntimeException ex) {
            throw ex;
        }
        catch(IOException ex) {
            throw ex;
        }
    }

    @Override
    public void flushOutput() throws IOException {
        log("flushOutput begin");
        try {
            while (true) {
                    if (channel.isConnected()) {
                        processCurrentOutputBuffer();

                        // Buffers still queued (before the initial handshake is done) are not yet sent.
                        if (bufferBeingSent.remaining() == 0) {
                            if (sslWrapper.isClosed() || buffersToSend.isEmpty() && sslWrapper.isEmpty()) {
                                return;
                            }
                        }
                    } else {
                        throw new ConnectionClosedException();
                    }
                Thread.sleep(100);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            log("flushOutput done");
        }
    }

    @Override
    public void disconnect()
    {
        if(!sslWrapper.isClosed()) {

            try {
                sslWrapper.close();

                while (!sslWrapper.isClosed()) {
                    Thread.sleep(500);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.disconnect();
    }

    @Override
    protected void finalize() throws Throwable {
        log("finalizing...");
        super.finalize();
    }

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void log(String s) {
        // The "ssl" logger is looked up on every call, and messages are written at debug level
        // with an [EnSoCo] prefix.
        Logger log = LogUtil.getLogger("ssl");
        log.debug("[EnSoCo] {}", s);

    }

    /**
     * Plaintext buffers, already flipped for reading, that writer threads pass to the run() loop;
     * a blocking queue lets both sides use it across threads.
     */
    BlockingQueue<ByteBuffer> buffersToSend = new LinkedBlockingQueue<>();

    /**
     * Staging buffer in write mode; it is filled by queue() and swapped out by
     * processCurrentOutputBuffer, both under the write lock.
     */
    ByteBuffer currentOutputBuffer;
    /**
     * Encrypted buffer currently being written to the socket; the run() loop replaces it, and
     * flushOutput reads it.
     */
    ByteBuffer bufferBeingSent;

    boolean closing = false;
    SslEngineWrapper sslWrapper;

    Thread sslWrapperThread;
}
