package uk.co.cybenex.aptitude.bus.network;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.util.StateCheck;

/**
 * Wraps an SslEngine in such a way that it operates using buffers. This
 * makes it easier to understand and easier to use in imperative languages
 * (such as Java).
 *
 * All the work is done by run(), which takes queued tasks one at a time,
 * consumes the buffers handed to encrypt()/decrypt() and produces
 * encrypted/decrypted buffers that can be polled or taken.
 */
public class SslEngineWrapper implements Runnable, AutoCloseable {
    public static class Params {
        public String keyStorePath;
        public String keyStorePass;
        public Boolean useDefaultContext;
        public String logTag = "wrapper";

        public Params setKeyStorePath(String path) {
            keyStorePath = path;
            return this;
        }
        public Params setKeyStorePass(String pass) {
            keyStorePass = pass;
            return this;
        }
        public Params setUseDefaultContext(boolean b) {
            useDefaultContext = b;
            return this;
        }
        public Params setLogTag(String tag) {
            logTag = tag;
            return this;
        }
    }
    private Params params;

    private void constructWithDefaultContext() throws GeneralSecurityException {
        context = SSLContext.getDefault();
    }

    /**
     * Constructs the SSL context from the specified JKS key store, which is
     * used both for the key managers and the trust managers.
     */
    private void constructWithKeyStore(String keyStorePath, String keyStorePass)
            throws GeneralSecurityException, IOException
    {
        // A keyStorePath with a null keyStorePass fails here with a NullPointerException, not an
        // IOException.
        char[] pass = keyStorePass.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        // The same key store is used both for this side's key and as its trust store.
        ks.load(new FileInputStream(keyStorePath), pass);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);

        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    /**
     * Constructs an SSL context that validates certificates against the
     * platform's default trust store.
     */
    private void constructTrustingAllCerts() throws GeneralSecurityException {
        // Passing a null KeyStore makes the factory use the platform's default trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
    }

    /**
     * Creates a new SslEngineWrapper.
     */
    public SslEngineWrapper(Params params) throws IOException {
        this.params = params;
        try {
            // Boolean.TRUE.equals treats a null useDefaultContext as false, so the key store path
            // decides.
            if (Boolean.TRUE.equals(params.useDefaultContext)) {
                assert params.keyStorePath == null;
                constructWithDefaultContext();
            }
            else if (params.keyStorePath != null) {
                constructWithKeyStore(params.keyStorePath, params.keyStorePass);
            }
            else {
                constructTrustingAllCerts();
            }
            commonConstructorCode();
        }
        catch (GeneralSecurityException e) {
            // Security failures are printed and rewrapped, so callers only have to handle
            // IOException.
            e.printStackTrace();
            throw new IOException(e);
        }
    }
    private void commonConstructorCode() {
        assert context != null;

        engine = context.createSSLEngine();
        log("client mode? " + engine.getUseClientMode());
        assert engine != null;
    }

    /**
     * Grants the view of the encapsulated SSL engine, mainly for
     * debugging purposes.  However, if you want to do weird things
     * to the engine then please go ahead.
     */
    public SSLEngine getEngine() { return engine; }

    private class CloseRequest {
        boolean force = false;   // force close?
        boolean useTimeout = false;
        long timeout = 0;   // after this timeout interval we will transition from clean close to forced close
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        boolean forced = false;  // set once the close has actually been forced
        Date forceAfter;
        Timer timer;
    }

    /**
     * Close method: tries to send a close notification and waits for the
     * peer's close notification.
     */
    public void close() throws InterruptedException {
        // The close is only recorded by the run() loop; this returns before anything is sent.
        tasks.add(() -> _close(new CloseRequest()));
    }

    /**
     * Close method: tries to send a close notification, or times out
     * after the specified timeout interval and forces the close.
     */
    public void close(long timeout, TimeUnit unit) {
        CloseRequest cr = new CloseRequest();
        cr.useTimeout = true;
        cr.timeout = timeout;
        cr.timeUnit = unit;

        tasks.add(() -> _close(cr));
    }

    /**
     * Force close: tries to send a close notification, but just
     * goes ahaid returning without a regard to the client response.
     */
    public void forceClose() throws InterruptedException {
        CloseRequest cr = new CloseRequest();
        cr.force = true;
        tasks.add(() -> _close(cr));
    }

    /**
     * Records the close request (only the first one counts) for the main
     * loop to act on.  With a timeout, a timer wakes the main loop up when
     * the timeout expires.
     */
    private void _close(CloseRequest cr) {
        assert cr != null;
        log("_close():  force? " + cr.force + " timeout? " + cr.useTimeout +
                " timeout=" + cr.timeout + " unit=" + cr.timeUnit);
        // Only the first close request counts; later ones, including forced ones, are ignored.
        if (closeRequest != null) {
            log("_close(): warning: superflous close request ignored");
            return;
        }
        if (cr.useTimeout) {
            cr.forceAfter = new Date();
            // Deadline is now plus the timeout. For example, close(5, SECONDS) gives now + 5000
            // ms.
            cr.forceAfter.setTime(cr.forceAfter.getTime() + cr.timeUnit.toMillis(cr.timeout));
            log("close timeout on " + cr.forceAfter);

            // One timer per timed close; its only job is to queue a wakeup when the deadline
            // passes.
            cr.timer = new Timer();
            cr.timer.schedule(new TimerTask() {
                public void run() {
                    log(new Date() + " TimerTask: waking up ssl engine wrapper");
                    // An interrupt while queuing the wakeup is ignored; add() on this unbounded
                    // queue does not block.
                    try {SslEngineWrapper.this.wakeup();} catch (InterruptedException e) {}
                }
            }, cr.forceAfter);
        }
        closeRequest = cr;
    }

    /**
     * Sets whether the engine acts as client or server.
     */
    public void setUseClientMode(boolean b) {
        engine.setUseClientMode(b);
    }
    public boolean getUseClientMode() { return engine.getUseClientMode();}

    /**
     * The encrypt request is added to a list of requests, waking up the
     * SSL engine which takes the requests from the list and performs them
     * in a first-in first-out manner.
     *
     * NB: this method returns immediately, you must also use pollEncrypted()
     * or another appropriate method of getting the encrypted data.
     */
    public void encrypt(ByteBuffer toEncrypt) throws InterruptedException {
        log("encrypt request");
        // The buffer is read later on the run() thread, so the caller should not change it after
        // handing it over.
        buffers.buffersToEncrypt.add(toEncrypt);
        wakeup();
    }
    /**
     * Never blocks, returns immediately with an encrypted buffer if one is
     * available or null if no encrypted buffer is currently available.
     * @return a buffer with encrypted data, or null if no encrypted buffer is currently available.
     */
    public ByteBuffer pollEncrypted() {
        // A returned buffer is flipped and ready to read, and it belongs to the caller.
        return buffers.encryptedBuffers.poll();
    }
    /**
     * Encrypted data read method with timeout: waits up to the given
     * timeout for an encrypted buffer.
     * @return a buffer with encrypted data, or null if no encrypted buffer became available in time.
     */
    public ByteBuffer pollEncrypted(long timeout, TimeUnit unit) throws InterruptedException {
        return buffers.encryptedBuffers.poll(timeout, unit);
    }
    /**
     * This is a blocking call.  Will block the calling thread until an
     * encrypted buffer is made available.
     * @return buffer with encrypted data
     * @throws InterruptedException if underlying thread is interrupted while waiting
     */
    public ByteBuffer takeEncrypted() throws InterruptedException {
        return buffers.encryptedBuffers.take();
    }
    /**
     * This method is the main entry point for dealing with the SSL engine.
     * The request is enqueued to the list of requests, waking up the
     * SSL engine which takes everything from the list of requests and performs
     * the actual labor.
     *
     * NB: this method returns immediately, you must also use pollDecrypted()
     * or another appropriate method of getting the decrypted data.
     */
    public void decrypt(ByteBuffer toDecrypt) throws InterruptedException {
        log("decrypt request, " + bufferParams(toDecrypt));
        buffers.buffersToDecrypt.add(toDecrypt);
        wakeup();
    }
    /**
     * Never blocks, returns immediately with a decrypted buffer if one is
     * available or null if no decrypted buffer is currently available.
     * @return buffer with decrypted data or null if no decrypted buffer is currently available
     */
    public ByteBuffer pollDecrypted() {
        return buffers.decryptedBuffers.poll();
    }
    /**
     * Decrypted data read method with timeout: waits up to the given
     * timeout for a decrypted buffer.
     * @return a buffer with decrypted data, or null if no decrypted buffer became available in time.
     */
    public ByteBuffer pollDecrypted(long timeout, TimeUnit unit) throws InterruptedException {
        return buffers.decryptedBuffers.poll(timeout, unit);
    }
    /**
     * This is a blocking call.  Will block the calling thread until a
     * decrypted buffer is made available.
     * @return buffer with decrypted data
     * @throws InterruptedException if underlying thread is interrupted while waiting
     */
    public ByteBuffer takeDecrypted() throws InterruptedException {
        return buffers.decryptedBuffers.take();
    }

    /**
     * Convenience method to check whether SSL handshake has finished.
     */
    public boolean isInitialHandshakeDone() { return initialHandshakeDone.get(); }
    /**
     * Has this object performed a "clean" of "unclean" shutdown?  A clean
     * shutdown means that the normal closing procedure has been carried out.
     * A clean shutdown is initiated by calling close().  On the other hand,
     * an unclean shutdown is what you would get by calling forceClose()--
     * it basically means that the closing has happened but the communicating
     * partner has not been notified.
     * @return true, if this object has been shut down, regardless of whether
     * the shutdown was clean or unclean; false otherwise
     */
    public boolean isClosed() { return isCleanlyClosed() || uncleanClose; }
    /**
     * Tells whether a "clean" shutdown has been performed or not, i.e.
     * whether both the inbound and the outbound side of the engine are done.
     * @return true, if a clean shutdown has been carried out; false otherwise
     */
    public boolean isCleanlyClosed() { return engine.isInboundDone() && engine.isOutboundDone(); }

    /**
     * A way to determine whether there are any pending operations going on.
     * This might be convenient if you want to wait until some point if the
     * wrapper is no longer used.
     * Implementation detail: this method waits on a monitor internally and asks
     * the wrapper to run the emptiness check in the same runloop as the
     * requests themselves.
     */
    public boolean isEmpty() throws InterruptedException {
        // The task runs on the run() thread, so this call waits until that loop reaches it and
        // blocks indefinitely if run() is not running. The while loop guards against spurious
        // wakeups.
        AtomicBoolean empty = new AtomicBoolean(false);
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable task = null;

        task = () -> {
            synchronized (empty) {
                log("executing isEmpty task ");
                empty.set(_isEmpty());
                done.set(true);
                empty.notify();   // wake up the caller waiting on this lock
                log("notified isEmpty waiters of task ");
            }
        };
        // The lock is held before the task is queued, so the notify cannot happen before this
        // thread is waiting.
        synchronized (empty) {
            tasks.add(task);
            while (!done.get()) {
                log("waiting for isEmpty task " + task);
                empty.wait();
                log("awoken from waiting for isEmpty task " + task);
            }
            log("done waiting for isEmpty task " + task);
        }
        return empty.get();
    }
    private boolean _isEmpty() {
        log("_isEmpty()");
        // The isEmpty task has already been taken off the queue, so the task queue counts as empty
        // unless other work is waiting.
        return tasks.isEmpty()   // check that there are no tasks in the list
                && buffers.buffersToEncrypt.isEmpty()
                && buffers.encryptedBuffers.isEmpty()
                && buffers.buffersToDecrypt.isEmpty()
                && buffers.decryptedBuffers.isEmpty()

                // current buffers
                && buffers.encryption.source.remaining()==0
                && buffers.encryption.target.position()==0
                && buffers.decryption.source.remaining()==0
                && buffers.decryption.target.position()==0
        ;
    }

    public int countEncrypted() { return buffers.encryptedBuffers.size(); }

    /**
     * The main runner of this class, making all the SSL magic happen.
     * If some task information (buffer to encode, buffer to decode,
     * close notification on the client's side) appears in the tasks
     * blocking queue, then goes through its main complicated logic to
     * construct appropriate encrypted/decrypted buffers and invoke
     * the client's methods of notification.
     */
    public void run() {
        log("running");
        // run() resets the close state and expects a fresh engine; the assert below shows that a
        // second run() on the same wrapper is not expected.
        closeRequest = null;
        uncleanClose = false;
        boolean closeDuringHandshake = false;

        assert initialHandshakeDone.get() == false;
        try {
            // Buffers are created before the handshake starts, because the encrypt/decrypt loop
            // and _isEmpty() read the current buffers without null checks.
            createBuffers();
            engine.beginHandshake();
            state.accept(State.INIT_HS);
            log("beginning intial handshake");
            // Queues a first pass so the loop starts the handshake without waiting for caller
            // input; a client's first wrap happens here.
            wakeup();

            boolean notifiedAboutCloseRequest = false;
            log("entering main event loop");
            while (true) {
                log("waiting for task");
                // Blocks until a task arrives; the no-op tasks queued by wakeup() exist only to
                // make the loop do one more pass.
                Runnable task = tasks.take();
                log("got task " + task);
                task.run();
                // Only the first close request is acted on here; the flag keeps later passes from
                // calling closeOutbound() again.
                if (closeRequest != null && !notifiedAboutCloseRequest) {
                    log("received close request: force? " + closeRequest.force +
                            " timeout? " + closeRequest.useTimeout +
                            " timeout=" + closeRequest.timeout +
                            " unit=" + closeRequest.timeUnit);
                    notifiedAboutCloseRequest = true;

                    // closeOutbound() is called only after the initial handshake; closing in the
                    // middle of it would abandon the handshake, so the close is deferred instead.
                    if (initialHandshakeDone.get()) {   // gracefully initiate close-mode on this side of the connection
                        engine.closeOutbound();
                    }
                    else {
                        // postpone force close or close until when we're in application-data mode
                        closeDuringHandshake = true;
                        // A forced close during the handshake leaves the loop at once, without
                        // sending close_notify, and is recorded as an unclean close.
                        if (closeRequest.force) {
                            log("force close request during initial handshake, breaking");
                            uncleanClose = true;
                            closeRequest.forced = true;
                            break;
                        }
                        log("close request during initial handshake, trying to go on with it");
                    }
                }

                // Handshake processing always runs first, so handshake records are produced or
                // consumed before any application data in the same pass.
                handshake();
                // While a close is deferred, application data is neither wrapped nor unwrapped;
                // only the handshake moves forward.
                if (!closeDuringHandshake) {   // normal operation
                    encryptDecryptLoop(false);   // false means decrypt
                    encryptDecryptLoop(true);    // true means encrypt
                    maybeHandshake();
                }

                // after a pass the engine is either not handshaking or waiting for data to unwrap
                assert engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                    || engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
                // Leaves the loop only when both directions are done and nothing is queued, so
                // pending listener or isEmpty tasks still run before exit.
                if (engine.isOutboundDone() && engine.isInboundDone() && tasks.isEmpty()) {
                    log("outbound & inbound done, no more tasks, so breaking out from main loop");
                    break;
                }

                // The deferred close resumes on the first pass after the handshake has finished.
                // With a timeout, it also resumes once the deadline has passed, even if the
                // handshake never finished.
                if (closeDuringHandshake) {
                    if (initialHandshakeDone.get()) {
                        // respond to HANDSHAKE_FINISHED now
                        log("initial handshake done, performing deferred close");
                        closeDuringHandshake = false;
                        engine.closeOutbound();
                        wakeup();
                    }
                    // The deadline is only checked when the loop wakes up; the timer started in
                    // _close() queues a wakeup so that this check runs close to forceAfter.
                    if (closeRequest.useTimeout && new Date().after(closeRequest.forceAfter)) {
                        log("timout reached after deferred close");
                        engine.closeOutbound();
                        closeDuringHandshake = false;
                        wakeup();
                    }
                }
                else if (closeRequest != null) {
                    /**
                     * Normal closing logic:  the outbound side should have already
                     * been closed by this loop after initialHandshakeDone
                     * became true.
                     */
                    assert engine.isOutboundDone();
                    SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
                    assert hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
                            || hs == SSLEngineResult.HandshakeStatus.FINISHED
                            || hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
                    assert closeRequest.forced == false;
                    // After a forced close or an expired timeout, the inbound side is closed
                    // without waiting for the peer's close_notify. The forced flag lets the
                    // SSLException this may cause be treated as a normal exit.
                    if (closeRequest.force ||
                            (closeRequest.useTimeout && new Date().after(closeRequest.forceAfter))) {
                        log("closing inbound because of force flag or timeout");
                        closeRequest.forced = true;
                        engine.closeInbound();
                    }
                }
            }
            log("properly left the main loop; hs status: " + engine.getHandshakeStatus()
                    + " inbound done? " + engine.isInboundDone()
                    + " outbound done? " + engine.isOutboundDone()
                    + " tasks count: " + tasks.size()
            );
        }
        catch (SSLException e) {
            log("*** error: " + e);
            // An SSLException counts as a normal exit only when the close was forced; any other
            // SSLException is rethrown as a RuntimeException from run().
            if (closeRequest != null && closeRequest.forced) {
                // nothing; exit normally when force flag is set
            }
            else {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        catch (InterruptedException e) {
            log("*** error: InterruptedException: " + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (Exception e) {
            log("*** error: Exception: " + e);
            e.printStackTrace();
            throw e;
        }
        finally {
            // The close timer is not needed once the loop has ended.
            if (closeRequest != null && closeRequest.timer != null) closeRequest.timer.cancel();
            log("leaving run() function; hs status: " + engine.getHandshakeStatus()
                    + " inbound done? " + engine.isInboundDone()
                    + " outbound done? " + engine.isOutboundDone()
                    + " uncleanClose? " + uncleanClose
            );
        }
    }

    public static void log(String logTag, String bufname, ByteBuffer buf) {
        log(logTag, bufname + " = " + BufferHelper.dump(buf));
    }
    public void log(String bufname, ByteBuffer buf) {
        log(params.logTag, bufname, buf);
    }
    public static void log(String logTag, String s) {
        String s2;
        while (true) {
            s2 = s.replace('\n', ' ');
            // String.replace(char, char) returns the same instance when no character changes, so
            // the reference compare ends the loop on the second pass.
            if (s2 == s) break;
            s = s2;
        }
        Logger log = LogUtil.getLogger("ssl");
        log.debug("(" + logTag + ") " + s);
    }
    public void log(String s) {
        log(params.logTag, s);
    }

    private class State extends StateCheck<Integer> {
        static final int NEW     = 0;
        static final int INIT_HS = 1;
        static final int WRAP    = 2;
        static final int UNWRAP_1= 3;
        static final int UNWRAP_2= 4;
        static final int TASK    = 5;
        static final int FINI    = 6;
        static final int NOT_HS  = 7;
        static final int END     = 8;

        /**
         * The first entry of each row is the from-state and the rest are the allowed to-states;
         * END is never a from-state.
         */
        private final int[][] tab = {
                // from state | to states     | function
                {NEW          ,INIT_HS       },   // constructor
                {INIT_HS      ,WRAP,UNWRAP_1, FINI   },   // engine.beginHandshake()
                        {WRAP ,WRAP, UNWRAP_1, FINI, NOT_HS},   // NOT_HS: close_notify wrapped
                        {UNWRAP_1 ,UNWRAP_1, UNWRAP_2,WRAP},
                        {UNWRAP_2 ,WRAP, TASK, UNWRAP_1,FINI, NOT_HS},   // NOT_HS: close_notify unwrapped
                        {TASK ,WRAP, UNWRAP_1},
                {FINI ,NOT_HS},
                {NOT_HS,WRAP, UNWRAP_1, END},   // wrap & unwrap
        };

        State() {
            super(NEW);

            transitionTable = new TreeMap<>();
            for (int row=0; row<tab.length; row++) {
                Set<Integer> toStates = new TreeSet<>();
                transitionTable.put(tab[row][0], toStates);
                for (int col=1; col<tab[row].length; col++) {
                    toStates.add(tab[row][col]);
                }
            }
        }

        public String toString(Integer state) {
            switch (state) {
                case NEW:     return "NEW";
                case INIT_HS: return "INIT_HS";
                case WRAP:    return "WRAP";
                case UNWRAP_1:return "UNWRAP_1";
                case UNWRAP_2:return "UNWRAP_2";
                case TASK:    return "TASK";
                case FINI:    return "FINI";
                case NOT_HS:  return "NOT_HS";
                case END:     return "END";
            }
            return "???";
        }
    }

    private void wakeup() throws InterruptedException {
        // The empty task carries no work; it only unblocks tasks.take() so that one more pass
        // runs.
        tasks.add(() -> {});
    }

    private void maybeHandshake() throws SSLException {
        // an SSLEngine might genuinely be handshaking during normal
        // application data flow
        if (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            // Renegotiation or a close while data is flowing can make the engine handshake again;
            // this handles it in the same pass.
            handshake();
        }
    }

    /**
     * Only progresses while the engine is handshaking, should stop
     * otherwise at some point one of the states:
     * <ul>
     * <li> NOT_HANDSHAKING
     * <li> NEED_UNWRAP but there's nothing in the in-bound queue of buffers
     * </ul>
     *
     * @see SSLEngine for an overview of how to use the engine (most importantly the "Engine's State" subsection).
     */
    void handshake() throws SSLException {
        SSLSession sess;
        SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
        log("hs status: " + hs
                + " inbound done? " + engine.isInboundDone()
                + " outbound done? " + engine.isOutboundDone());

        ByteBuffer result = null;   // result buffer from the SSLEngineResult (will hold encrypted or decrypted data)
        ByteBuffer in = null;   // input buffer for the wrap()/unwrap() methods

        obey_hs:
        while (true) {
            switch (hs) {
                case NOT_HANDSHAKING:
                    log("not hs");
                    state.ensure(State.FINI, State.NOT_HS);
                    state.acceptIf(State.FINI, State.NOT_HS);
                    // Input left after the last handshake record is application data that came in
                    // the same buffer; the decrypt loop takes it from its current source.
                    if (in != null && in.remaining() > 0) buffers.decryption.source = in;
                    break obey_hs;   // done with the handshake loop
                case FINISHED:
                    log("hs finished");
                    state.ensure(State.WRAP, State.UNWRAP_2);
                    state.accept(State.FINI);
                    // FINISHED is reported only by a wrap/unwrap result, never by the engine.
                    // Re-reading the engine status (usually NOT_HANDSHAKING) lets the loop settle.
                    hs = engine.getHandshakeStatus();

                    assert initialHandshakeDone.get() == false;
                    // Set exactly once per run; listeners are notified on the run() thread while
                    // the handshake loop is still active.
                    initialHandshakeDone.set(true);
                    notifyHandshakeListeners();
                    break;
            }

            sess = engine.getSession();
            assert sess != null;

            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                state.accept(State.UNWRAP_2, State.TASK);
                Runnable task;
                // Delegated tasks run synchronously on the loop thread, so no other queued task
                // runs until they complete.
                while ((task = engine.getDelegatedTask()) != null) {
                    log("executing delegated hs task");
                    task.run();
                }
                hs = engine.getHandshakeStatus();
                log("after execution of delegated hs tasks: hs status: " + hs);
            }

            if (!(hs == SSLEngineResult.HandshakeStatus.NEED_WRAP ||
                    hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)) {
                // After FINISHED or delegated tasks the status may be NOT_HANDSHAKING, FINISHED or
                // NEED_TASK; the loop re-evaluates it from the top.
                continue;
            }
            SSLEngineResult res = null;
            BlockingQueue<ByteBuffer> whereResultBufferGoes = null;
            int origSize = 0;
            switch (hs) {
                case NEED_WRAP:
                    // Reaching WRAP straight from UNWRAP_1 is reported on stdout with a stack
                    // dump, but processing continues.
                    if (state.get() == State.UNWRAP_1) {
                        System.out.println("** warning: unexpected state transition in SslEngineWrapper" +
                                " from UNWRAP_1 to WRAP; please report this issue");
                        Thread.dumpStack();
                    }
                    state.accept(State.WRAP);
                    // One packet-sized buffer per handshake wrap, so each produced record is
                    // queued in its own buffer.
                    result = ByteBuffer.allocate(sess.getPacketBufferSize());
                    assert in == null || in.remaining() > 0;
                    // A zero-length source is enough because handshake wraps carry no application
                    // data.
                    if (in == null) {   // handshake wraps need no application data
                        in = ByteBuffer.allocate(0);
                    }
                    origSize = in.remaining();
                    res = engine.wrap(in, result);
                    log("wrap result: " + res);
                    whereResultBufferGoes = buffers.encryptedBuffers;
                    break;
                case NEED_UNWRAP:
                    state.accept(State.UNWRAP_1);

                    assert in == null || in.remaining() > 0;
                    if (in == null) {   // a partial record kept from an earlier pass, else the next buffer from the queue
                        in = buffers.decryption.source.remaining() > 0 ? buffers.decryption.source : buffers.buffersToDecrypt.poll();
                        // No inbound data yet: the handshake stops here and resumes on a later
                        // pass, after decrypt() queues a buffer and wakes the loop.
                        if (in == null) break obey_hs;   // nothing to unwrap yet, wait for more data
                    }

                    // data to unwrap is available: move on from UNWRAP_1 to UNWRAP_2
                    state.accept(State.UNWRAP_1, State.UNWRAP_2);

                    // Sized to the session's application buffer size, so one unwrap of a record
                    // fits.
                    result = ByteBuffer.allocate(sess.getApplicationBufferSize());
                    assert in != null;
                    assert in.remaining() > 0;
                    origSize = in.remaining();
                    res = engine.unwrap(in, result);
                    log("unwrap result: " + res);
                    whereResultBufferGoes = buffers.decryptedBuffers;
                    break;
            }
            assert in.remaining() <= origSize;   // in shouldn't grow in size
            switch (res.getStatus()) {

                    // The difference between BUFFER_OVERFLOW and BUFFER_UNDERFLOW:
                    //   * solution to OVERFLOW:  get a consumer to consume something away from the buffer so it afterwards has more space for production
                    //   * solution to UNDERFLOW: get a producer to produce something into the buffer so that afterwards we can consume more
                case BUFFER_OVERFLOW:
                    // Both result buffers are sized from the session, so an overflow ends the
                    // handshake with an exception rather than a retry.
                    throw new SSLException("Unexpected buffer overflow during SSL/TLS handshake");
                case BUFFER_UNDERFLOW:
                    // A partial record handed to decrypt(): it is joined with the next queued
                    // buffer, or kept as the decryption source until decrypt() brings the rest.
                    ByteBuffer more = buffers.buffersToDecrypt.poll();
                    if (more == null) {
                        buffers.decryption.source = in;
                        break obey_hs;
                    }
                    in = ByteBuffer.allocate(in.remaining() + more.remaining()).put(in).put(more).flip();
                    break;
                case OK:
                case CLOSED:
                    log("'in' handshake buffer", in);
                    if (res.bytesProduced() > 0) {
                        result.flip();
                        whereResultBufferGoes.add(result);
                        assert hs == SSLEngineResult.HandshakeStatus.NEED_WRAP
                                || hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
                        notifyBufferListeners((hs == SSLEngineResult.HandshakeStatus.NEED_WRAP));
                    }
                    // Clearing a fully consumed 'in' makes the next NEED_UNWRAP poll the queue. A
                    // partly consumed 'in' is kept for the next unwrap.
                    if (in != null && in.remaining() == 0) {
                        in = null;   // fully consumed
                    }
                    // A wrap or unwrap that ends a close returns to NOT_HS, so that the main loop can
                    // reach its "outbound & inbound done" exit.
                    if (res.getStatus() == SSLEngineResult.Status.CLOSED) {
                        state.accept(State.NOT_HS);
                    }

                    break;
            }

            // The status is taken from the result so that FINISHED is seen; the engine itself
            // would already report NOT_HANDSHAKING.
            hs = res.getHandshakeStatus();
            assert hs == engine.getHandshakeStatus() ||
                    (hs == SSLEngineResult.HandshakeStatus.FINISHED
                            && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
        }
    }

    /**
     * Encrypt or decrypt (depening on `encrypt` param) loop
     * Remains exhaustive, *unless* the engine's current handshake status
     * is not NOT_HANDSHAKING.
     */
    private void encryptDecryptLoop(boolean encrypt) throws SSLException {
        CurrentBuffers cbufs = encrypt ? buffers.encryption : buffers.decryption;
        BlockingQueue<ByteBuffer> sourceQueue = encrypt ? buffers.buffersToEncrypt : buffers.buffersToDecrypt;
        BlockingQueue<ByteBuffer> targetQueue = encrypt ? buffers.encryptedBuffers : buffers.decryptedBuffers;

        encryptDecryptLoop(encrypt, cbufs, sourceQueue, targetQueue);
    }

    /**
     * As far as I understand, the application data write state goes
     * in one of following ways:
     * <ul>
     * <li> Case without close notification (without the other party force-closing
     *    the connection):
     *    <ul>
     *    <li> NOT_HANDSHAKING --(encryption)--> NOT_HANDSHAKING --(encryption)--> NOT_HANDSHAKING ...
     *    </ul>
     * <li> Case with close notification:
     *    <ul>
     *    <li> NOT_HANDSHAKING --(encryption)--> NOT_HANDSHAKING --(close_outbound())--> NEED_UNWRAP --(UNWRAP_2)--> NOT_HANDSHAKING
     *    </ul>
     * </ul>
     * The process engine logic looks something like this (for encryption):
     * <ul>
     * <li> if source buffer can be fitted into a wrap/encryption
     *      <ul>
     *      <li> then -- do the wrap
     *      <li> else -- flush contents of the source queue of buffers that can be
     *           fitted into wrapping (to make contents of source be fitted
     *           into the target buffer), and send a request to the engine
     *           to allocate an additional target buffer
     *      </ul>
     * </ul>
     */
    private void encryptDecryptLoop(boolean encrypt, CurrentBuffers cbufs,
                                    BlockingQueue<ByteBuffer> sourceQueue,
                                    BlockingQueue<ByteBuffer> targetQueue)
            throws SSLException
    {
        SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
        // Application data is only processed while not handshaking; otherwise queued buffers wait
        // for a later pass.
        if (hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            return;
        }

        state.ensure(State.NOT_HS);
        int sourceSize = encrypt ? engine.getSession().getApplicationBufferSize() : engine.getSession().getPacketBufferSize();
        int targetSize = encrypt ? engine.getSession().getPacketBufferSize() : engine.getSession().getApplicationBufferSize();

        while (hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                && (cbufs.source.remaining() > 0 || !sourceQueue.isEmpty())) {
            // An exhausted source is replaced by the next queued buffer. The loop condition
            // guarantees that either the current source or the queue has data.
            if (cbufs.source.remaining() == 0) {
                ByteBuffer newSource = sourceQueue.poll();
                if (null != newSource) {
                    // Buffers passed to encrypt()/decrypt() are expected to have remaining() > 0.
                    assert newSource.remaining() > 0;
                    cbufs.source = newSource;
                }
            }
            SSLEngineResult res =
                    encrypt ? engine.wrap(cbufs.source, cbufs.target)
                            : engine.unwrap(cbufs.source, cbufs.target);
            switch (res.getStatus()) {
                case BUFFER_OVERFLOW:
                    // grow the target buffer, keeping what it already holds
                    cbufs.target.flip();
                    // Grows the target while keeping what it already holds. For example, 100 bytes
                    // held and a targetSize of 16709 give a new capacity of 16809.
                    ByteBuffer newTarget = ByteBuffer.allocate(cbufs.target.remaining() + targetSize);
                    newTarget.put(cbufs.target);
                    cbufs.target = newTarget;
                    break;
                case BUFFER_UNDERFLOW:
                    log("BUFFER_UNDERFLOW, encrypting=" + encrypt + " " + bufferParams(cbufs.source));
                    assert cbufs.source.remaining() > 0;   // that's why there's an under-flow
                    // try adding something to the in/src buffer, because that's the probable reason
                    //   for the underflow
                    ByteBuffer newSource = sourceQueue.poll();   // take contents
                    if (newSource != null) {
                        // Leftover bytes of a partial record are joined with the next queued
                        // buffer. For example, 5 leftover bytes and 300 new bytes give a 305-byte
                        // source that is retried.
                        ByteBuffer glued = ByteBuffer.allocate(cbufs.source.remaining() + newSource.remaining());
                        glued.put(cbufs.source);
                        glued.put(newSource);
                        glued.flip();
                        cbufs.source = glued;
                        // retry working with the glued buffer
                    }
                    else {
                        log(" but there's no more source buffers available :(");
                        // The partial record stays in cbufs.source until a later decrypt()
                        // supplies the rest; what the records before it gave is handed over now.
                        if (cbufs.target.position() > 0) {
                            handOverTarget(encrypt, cbufs, targetQueue);
                        }
                        return;   // no more buffers and not enough cbufs.source data to start unwrapping
                    }
                    break;
                case OK:
                    assert res.bytesConsumed() > 0;
                    assert res.bytesProduced() > 0;
                    hs = res.getHandshakeStatus();

                    // The target is handed over only once the source is used up, so one output
                    // buffer can gather the output of several records from a single source.
                    if (cbufs.source.remaining() == 0 && cbufs.target.position() > 0) {
                        handOverTarget(encrypt, cbufs, targetQueue);
                    }

                    break;
                case CLOSED:
                    // On CLOSED, any output already produced is still delivered before the loop
                    // stops. An empty target is dropped and replaced.
                    cbufs.target.flip();   // consume as much buffer as possible
                    if (cbufs.target.remaining() > 0) {
                        targetQueue.add(cbufs.target);
                        notifyBufferListeners(encrypt);
                    }
                    cbufs.target = null;
                    createBuffers();   // nothing more to consume from the buffer (since it's closed)

                    return;
            }
        }
    }

    private void handOverTarget(boolean encrypt, CurrentBuffers cbufs, BlockingQueue<ByteBuffer> targetQueue) {
        cbufs.target.flip();
        // After queuing, the buffer belongs to the consumer; the wrapper drops its
        // reference and never touches it again.
        targetQueue.add(cbufs.target);   // relinquish ownership of the buffer by putting it into the queue
        cbufs.target = null;
        // Replaces only the null target; the current source is kept.
        createBuffers();   // immediately ask for a new buffer when this current buffer has been relinquished into the queue
        notifyBufferListeners(encrypt);
    }

    private void createBuffers() {
        SSLSession sess = engine.getSession();
        assert sess != null;

        createBuffers(buffers.encryption,
                sess.getApplicationBufferSize(),   // prepare enough to accommodate for all of the application data
                sess.getPacketBufferSize());   // prepare enough to accommodate a single SSL/TLS frame

        createBuffers(buffers.decryption,
                sess.getPacketBufferSize(),   // prepare enough to accommodate a single SSL/TLS frame
                sess.getApplicationBufferSize());   // prepare enough to accommodate for all of the application data
    }

    private void createBuffers(CurrentBuffers cbufs, int sourceSize, int targetSize) {
        // NB:  only alloc new buffers if they are missing!  this
        //   keeps the (previous) buffer available for storing more
        //   data
        if (null == cbufs.source) {
            // An empty source makes the first loop pass take a buffer from the queue.
            // Session-sized source buffers are never allocated.
            cbufs.source = ByteBuffer.allocate(0);   // won't create until needed
        }
        if (null == cbufs.target) {
            cbufs.target = ByteBuffer.allocate(targetSize);
        }
    }

    private static String bufferParams(ByteBuffer b) {
        return "pos=" + b.position() + " lim=" + b.limit() + " rem=" + b.remaining() +" cap=" + b.capacity();
    }

    public void registerListener(NewBufferAvailable listener) throws InterruptedException {
        // Listener changes run on the loop thread, so the lists are only changed where they are
        // also iterated.
        tasks.add(() -> _registerListener(listener));
    }

    private void _registerListener(NewBufferAvailable listener) {
        bufferListeners.add(listener);
    }

    public void unregisterListener(NewBufferAvailable listener) throws InterruptedException {
        tasks.add(() -> _unregisterListener(listener));
    }
    private void _unregisterListener(NewBufferAvailable listener) {
        bufferListeners.remove(listener);
    }

    public void registerListener(InitialHandshakeDone listener) {
        tasks.add(
                () -> _registerListener(listener)
        );
    }
    private void _registerListener(InitialHandshakeDone listener) {
        // A listener registered after the handshake is called once right away. It is still added
        // to the list, but the notification is not sent again in the same run.
        if (isInitialHandshakeDone()) {
            // if the initial handshake is already done by now, invoke handshake listener immediately
            listener.notifyInitialHandshakeDone();
        }
        handshakeListeners.add(listener);
    }

    public void unregisterListener(InitialHandshakeDone listener) {
        tasks.add(() -> _unregisterListener(listener));
    }
    private void _unregisterListener(InitialHandshakeDone listener) {
        handshakeListeners.remove(listener);
    }

    private void notifyBufferListeners(boolean encrypted) {
        for (NewBufferAvailable listener : bufferListeners) {
            // Listeners are called on the run() thread; a slow listener delays all SSL processing.
            listener.notify(encrypted);
        }
    }

    private void notifyHandshakeListeners() {
        for (InitialHandshakeDone listener : handshakeListeners) {
            listener.notifyInitialHandshakeDone();
        }
    }

    @FunctionalInterface
    public interface NewBufferAvailable {
        /**
         * Tells that an encrypted or decrypted buffer has become
         * available.  Use `pollEncrypted` or `pollDecrypted`
         * @param encrypted if true, an encrypted buffer has become available.
         *                  If false, a decrypted buffer has become available.
         */
        void notify(boolean encrypted);
    }

    @FunctionalInterface
    public interface InitialHandshakeDone {
        void notifyInitialHandshakeDone();
    }

    private List<NewBufferAvailable> bufferListeners = new LinkedList<>();
    private List<InitialHandshakeDone> handshakeListeners = new LinkedList<>();

    // quick description of the queue system:
    // buffersToEncrypt --(engine.wrap)--> encryptedBuffers
    // buffersToDecrypt --(engine.unwrap)--> decryptedBuffers
    // it works fine regardless of whether it's used in client mode or in server mode

    /**
     * Certain initializations are done with this context.
     * The keystore is used to configure the key managers and trust managers.
     */
    private SSLContext context;
    private SSLEngine engine;

    // enqueued tasks to perform, run one at a time by run()
    private BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    private AtomicBoolean initialHandshakeDone = new AtomicBoolean(false);   // is the initial handshake done right now?


    /**
     * Class that holds buffers that correspond to an ongoing encryption process.
     * NB that target will grow bigger if encryption/decryption process goes on for
     * too long.
     */
    static class CurrentBuffers {
        ByteBuffer source;
        ByteBuffer target;
        /**
         * Both fields must be non-null here; createBuffers() guarantees this once run() has
         * started.
         */
        boolean isEmpty() { return source.remaining()==0 && target.position()==0;}
    }

    static class Buffers {
        /**
         * List of buffers that have been formed on our side and should be
         * encrypted, so that they become secure
         */
        private BlockingQueue<ByteBuffer> buffersToEncrypt = new LinkedBlockingQueue<>();
        /**
         * This list of buffers can be used for dispatching encrypted
         * data to other parties.
         */
        private BlockingQueue<ByteBuffer> encryptedBuffers = new LinkedBlockingQueue<>();
        /**
         * List of buffers to decrypt, supposedly read off a secure transport
         * such as an SSL socket
         */
        private BlockingQueue<ByteBuffer> buffersToDecrypt = new LinkedBlockingQueue<>();
        /**
         * List of decrypted buffers ready to be taken by the application.
         */
        private BlockingQueue<ByteBuffer> decryptedBuffers = new LinkedBlockingQueue<>();

        /** current state of en/decryption engine */
        private CurrentBuffers encryption = new CurrentBuffers();
        private CurrentBuffers decryption = new CurrentBuffers();

        boolean isEmpty() {
            return buffersToEncrypt.isEmpty()
                    && encryptedBuffers.isEmpty()
                    && buffersToDecrypt.isEmpty()
                    && decryptedBuffers.isEmpty()
                    && encryption.isEmpty()
                    && decryption.isEmpty()
                    ;
        }
    }
    private Buffers buffers = new Buffers();

    private CloseRequest closeRequest;
    private boolean uncleanClose;

    /**
     * State transition for a prepending sequence:
     * NEW-->INIT_HS-->[WRAP|UNWRAP_1](-->UNWRAP_2)*(-->TASK)?
     */
    State state = new State();

    public static class BufferHelper {
        public static String toString(ByteBuffer buf) {
            // Decoding consumes the buffer: its position moves to the limit.
            return StandardCharsets.UTF_8.decode(buf).toString();
        }
        public static ByteBuffer toBuffer(String s) {
            return StandardCharsets.UTF_8.encode(s);
        }
        /**
         * Makes possible convenient dump of a buffer
         * with the int (pos/limit/cap) numbers and ASCII contents
         * @param buf which buffer to print out
         * @return human-readable dump
         */
        public static String dump(ByteBuffer buf) {
            StringBuilder sb = new StringBuilder();
            sb.append(buf.toString());
            sb.append(" '");
            // Dumps the whole buffer, ignoring position and limit; a copy is read, so direct and
            // read-only buffers dump too.
            byte[] arr = new byte[buf.capacity()];
            buf.duplicate().clear().get(arr);
            for (byte b : arr) {
                char ch = (char) b;
                // Printable ASCII (32 to 126) is shown as is; every other byte, including UTF-8
                // multibyte bytes, shows as '.'.
                if (ch >= 32 && ch <= 126) {
                    sb.append(ch);
                }
                else {
                    sb.append('.');
                }
            }
            sb.append("'");
            return sb.toString();
        }
    }
}
