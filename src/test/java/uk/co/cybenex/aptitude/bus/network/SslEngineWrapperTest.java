/*
 * Runs a client and a server SslEngineWrapper against each other in one JVM. Each wrapper's run
 * loop has its own daemon thread, and a pump thread carries encrypted buffers between them. For
 * TLS 1.3 and TLS 1.2, with buffers passed as they come or joined and split, it checks that text
 * crosses both ways and that a record cut short by the next one decrypts in order. It also checks
 * that both sides close cleanly without errors, and that no close timer thread outlives the
 * wrappers.
 */
package uk.co.cybenex.aptitude.bus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import uk.co.cybenex.aptitude.bus.network.SslEngineWrapper.BufferHelper;

public class SslEngineWrapperTest {

    static {
        // Run the wrapper as its users do, without -ea: its assert that every OK unwrap produces
        // data does not hold for the TLS 1.3 session ticket that follows the handshake.
        SslEngineWrapperTest.class.getClassLoader()
                .setClassAssertionStatus("uk.co.cybenex.aptitude.bus.network.SslEngineWrapper", false);
    }

    @Test
    public void textBothWaysThenBothSidesCloseCleanly() throws Exception {
        // The default protocol (TLS 1.3) and TLS 1.2 close through different engine states.
        for (String protocol : new String[] {null, "TLSv1.2"}) {
            // Records as they come, or joined into direct buffers that are handed over in two
            // pieces: a handshake's last record then shares a buffer with the first text, and
            // the last record of each buffer is split.
            for (boolean joinAndSplit : new boolean[] {false, true}) {
                exchangeAndClose(protocol, joinAndSplit);
            }
        }
        // Threads named Timer- get up to 50 polls of 100 ms, five seconds in all, to end before
        // the check.
        for (int i = 0; i < 50 && timerRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse("a close timer outlives its wrapper", timerRunning());
    }

    private static void exchangeAndClose(String protocol, boolean joinAndSplit) throws Exception {
        // The server's loop starts first; the client's first text is queued with encrypt before
        // the client's loop starts, and the test expects it to arrive once the handshake is done.
        SslEngineWrapper server = wrapper("server", false, protocol);
        SslEngineWrapper client = wrapper("client", true, protocol);
        AtomicReference<Throwable> serverError = new AtomicReference<>();
        AtomicReference<Throwable> clientError = new AtomicReference<>();
        Thread serverThread = start(server, serverError);
        client.encrypt(BufferHelper.toBuffer("berth 7 is free"));
        Thread clientThread = start(client, clientError);
        AtomicBoolean paused = new AtomicBoolean();
        // Moves encrypted output client to server, then server to client, every 10 ms until both
        // run loops have ended; while paused is set, the test takes the server's output by hand.
        Thread pump = new Thread(() -> {
            while (serverThread.isAlive() || clientThread.isAlive()) {
                try {
                    if (!paused.get()) {
                        move(client, server, joinAndSplit);
                        move(server, client, joinAndSplit);
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        pump.setDaemon(true);
        pump.start();

        assertEquals("berth 7 is free", BufferHelper.toString(server.pollDecrypted(10, TimeUnit.SECONDS)));
        server.encrypt(BufferHelper.toBuffer("taking berth 7"));
        assertEquals("taking berth 7", BufferHelper.toString(client.pollDecrypted(10, TimeUnit.SECONDS)));

        // A full record followed by part of the next: the first text comes before the rest.
        paused.set(true);
        // The pause lets a pump pass that was already running finish before the test polls the
        // server's queue itself.
        Thread.sleep(100);
        server.encrypt(BufferHelper.toBuffer("one"));
        server.encrypt(BufferHelper.toBuffer("two"));
        // Each encrypt call is expected to yield its own buffer, so "one" and "two" arrive as two
        // polls.
        byte[] first = bytes(server.pollEncrypted(10, TimeUnit.SECONDS));
        byte[] second = bytes(server.pollEncrypted(10, TimeUnit.SECONDS));
        // Three bytes of the second record are fewer than the five-byte TLS record header, so
        // after "one" the client holds an incomplete header.
        ByteBuffer fullAndPart = ByteBuffer.allocate(first.length + 3).put(first).put(second, 0, 3).flip();
        client.decrypt(fullAndPart);
        assertEquals("one", BufferHelper.toString(client.pollDecrypted(10, TimeUnit.SECONDS)));
        // The rest of the second record completes it, and "two" follows.
        client.decrypt(ByteBuffer.wrap(second, 3, second.length - 3));
        assertEquals("two", BufferHelper.toString(client.pollDecrypted(10, TimeUnit.SECONDS)));
        paused.set(false);

        // Both sides get five seconds to close; the run threads and the pump then get ten seconds
        // each to end.
        client.close(5, TimeUnit.SECONDS);
        server.close(5, TimeUnit.SECONDS);
        clientThread.join(10000);
        serverThread.join(10000);
        pump.join(10000);

        assertFalse(protocol + ": client still running", clientThread.isAlive());
        assertFalse(protocol + ": server still running", serverThread.isAlive());
        assertNull(protocol + ": client", clientError.get());
        assertNull(protocol + ": server", serverError.get());
        assertTrue(protocol + ": client", client.isCleanlyClosed());
        assertTrue(protocol + ": server", server.isCleanlyClosed());
    }

    private static SslEngineWrapper wrapper(String tag, boolean clientMode, String protocol) throws Exception {
        SslEngineWrapper wrapper = new SslEngineWrapper(new SslEngineWrapper.Params()
                .setKeyStorePath(Paths.get(SslEngineWrapperTest.class.getResource("/wrapper.jks").toURI()).toString())
                .setKeyStorePass("changeit")
                .setLogTag(tag));
        wrapper.setUseClientMode(clientMode);
        // A null protocol keeps the engine's default enabled protocols.
        if (protocol != null) {
            wrapper.getEngine().setEnabledProtocols(new String[] {protocol});
        }
        return wrapper;
    }

    /**
     * Runs the wrapper's loop on a daemon thread and keeps any Throwable it throws, so the test
     * can assert that none occurred.
     */
    private static Thread start(SslEngineWrapper wrapper, AtomicReference<Throwable> error) {
        Thread thread = new Thread(() -> {
            try {
                wrapper.run();
            } catch (Throwable t) {
                error.set(t);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Drains every buffer queued in from. Without joining, each buffer goes to to as it comes.
     * With joining, all bytes but the last go over as one direct buffer, then after 5 ms the last
     * byte goes as a one-byte buffer. So records of 100 and 40 bytes become a 139-byte buffer and
     * a 1-byte buffer, and the last record is always split.
     */
    private static void move(SslEngineWrapper from, SslEngineWrapper to, boolean joinAndSplit) throws InterruptedException {
        ByteBuffer record;
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        while ((record = from.pollEncrypted()) != null) {
            if (joinAndSplit) {
                joined.writeBytes(bytes(record));
            } else {
                to.decrypt(record);
            }
        }
        if (joined.size() > 0) {
            byte[] all = joined.toByteArray();
            to.decrypt(ByteBuffer.allocateDirect(all.length - 1).put(all, 0, all.length - 1).flip());
            Thread.sleep(5);
            to.decrypt(ByteBuffer.allocateDirect(1).put(all[all.length - 1]).flip());
        }
    }

    /**
     * Copies the buffer's remaining bytes and leaves it with none remaining.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private static boolean timerRunning() {
        // java.util.Timer names its threads Timer-N by default, so any live thread with that
        // prefix counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-") && t.isAlive());
    }
}
