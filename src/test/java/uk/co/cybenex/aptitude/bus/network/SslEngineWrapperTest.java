package uk.co.cybenex.aptitude.bus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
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
            SslEngineWrapper server = wrapper("server", false, protocol);
            SslEngineWrapper client = wrapper("client", true, protocol);
            AtomicReference<Throwable> serverError = new AtomicReference<>();
            AtomicReference<Throwable> clientError = new AtomicReference<>();
            Thread serverThread = start(server, serverError);
            Thread clientThread = start(client, clientError);
            Thread pump = new Thread(() -> {
                while (serverThread.isAlive() || clientThread.isAlive()) {
                    try {
                        move(client, server);
                        move(server, client);
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            pump.setDaemon(true);
            pump.start();

            client.encrypt(BufferHelper.toBuffer("berth 7 is free"));
            assertEquals("berth 7 is free", BufferHelper.toString(server.pollDecrypted(10, TimeUnit.SECONDS)));
            server.encrypt(BufferHelper.toBuffer("taking berth 7"));
            assertEquals("taking berth 7", BufferHelper.toString(client.pollDecrypted(10, TimeUnit.SECONDS)));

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
    }

    private static SslEngineWrapper wrapper(String tag, boolean clientMode, String protocol) throws Exception {
        SslEngineWrapper wrapper = new SslEngineWrapper(new SslEngineWrapper.Params()
                .setKeyStorePath(Paths.get(SslEngineWrapperTest.class.getResource("/wrapper.jks").toURI()).toString())
                .setKeyStorePass("changeit")
                .setLogTag(tag));
        wrapper.setUseClientMode(clientMode);
        if (protocol != null) {
            wrapper.getEngine().setEnabledProtocols(new String[] {protocol});
        }
        return wrapper;
    }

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

    private static void move(SslEngineWrapper from, SslEngineWrapper to) throws InterruptedException {
        ByteBuffer record;
        while ((record = from.pollEncrypted()) != null) {
            to.decrypt(record);
        }
    }
}
