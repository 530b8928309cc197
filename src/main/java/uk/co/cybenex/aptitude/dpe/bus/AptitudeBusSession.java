/*
 * Opens a session to a bus server and returns the logged-in server connection. Both connect
 * methods store their settings, build a hub and serializing client, open a peer through a
 * Connector before a deadline, and wrap it in a server connection. They then log in and require
 * the reported version to equal PROTOCOL_VERSION. Any failure closes the session and is rethrown
 * as a BusException. Static helpers compute SHA-1 and convert between bytes and lowercase hex.
 */
package uk.co.cybenex.aptitude.dpe.bus;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.bus.network.Connector;
import uk.co.cybenex.aptitude.bus.network.Hub;
import uk.co.cybenex.aptitude.bus.network.NetUtils;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.subsystems.SerializingClient;
import uk.co.cybenex.aptitude.log.LogUtil;

public class AptitudeBusSession implements IAptitudeDynamicProjectElementSession {

    /**
     * Version of the protocol that the server is expected to report.
     */
    private static final int PROTOCOL_VERSION = 267;

    private SerializingClient client = null;
    private Hub hub = null;
    private String busServerHost = null;
    private int busServerPort = 0;
    private long busTimeout = 0;
    private String sessionId = null;
    private String ipAddress = null;
    private String aptitudeServer = null;
    private AptitudeServerBusServerConnection server = null;
    private boolean statusOk = false;

    /**
     * Creates new Aptitude Session.
     *
     * @throws IOException Critical error during initialize communication module
     */
    private void initialize() throws IOException, TimeoutException {

        // The hub must exist before the Connector is built on it, so the client and hub are set up
        // first.
        initSerializingClient();
        Connector connector = new Connector(hub);
        Peer peer = connector.connect(busServerHost, busServerPort,
                NetUtils.dateFromNow(busTimeout));

        // The server connection is built from the session settings that the calling connect method
        // stored just before.
        server = new AptitudeServerBusServerConnection(client, peer, sessionId,
                ipAddress, aptitudeServer, busTimeout);
    }

    private void initSerializingClient() {

        // A new hub and client replace the old pair whenever there is no client yet or statusOk is
        // false; otherwise the existing pair is reused.
        if (client == null || statusOk == false) {
            hub = new Hub();
            client = new SerializingClient(30481,
                    9, hub);
            LogUtil.getLogger().trace(
                    "Bus service client initialized.");
        }

    }

    /**
     * Closes the communication with the server.
     */
    public void closeSession() {

        // Disconnect is tried only on a live connection, and its BusException is only logged, so
        // the hub below is still closed.
        if (server != null && server.isConnected()) {
            try {
                server.disconnect();
            } catch (BusException e) {
                LogUtil.getLogger().debug(e.getCause(), e);
            }
        }

        if (hub != null) {
            hub.closeConnections();
        }
    }

    @Override
    public IBusServerConnection connect(String busServerHost, int busServerPort, long busTimeout, String sessionId, String ipAdress, String aptitudeServer, String user, String group, String password) throws BusException {

        // These fields are set first because initialize reads them to open the peer and build the
        // server connection.
        this.sessionId = sessionId;
        this.busServerHost = busServerHost;
        this.busServerPort = busServerPort;
        this.busTimeout = busTimeout;
        this.ipAddress = ipAdress;
        this.aptitudeServer = aptitudeServer;

        try {
            initialize();
            // The password travels as the SHA-1 hex of user and password concatenated; for
            // example, user "u" with password "p" hashes the string "up".
            int serverVersion = server.login(user, group, sha1Hash(user
                    + password));
            if (serverVersion != PROTOCOL_VERSION) {
                throw new BusException(
                        "The Aptitude Server communicate with different protocol version.");
            }
        } catch (Exception e) {
            // Every exception, including the version mismatch thrown just above, lands here: the
            // session is closed and the error is rewrapped, so the caller gets no connection.
            LogUtil.getLogger().error(e.getCause(), e);
            closeSession();
            throw new BusException(e.getMessage(), e);
        }

        return server;
    }

    public IBusServerConnection connectByOSAuth(String busServerHost, int busServerPort, long busTimeout, String sessionId, String ipAdress, String aptitudeServer, String group) throws BusException {
        this.sessionId = sessionId;
        this.busServerHost = busServerHost;
        this.busServerPort = busServerPort;
        this.busTimeout = busTimeout;
        this.ipAddress = ipAdress;
        this.aptitudeServer = aptitudeServer;

        try {
            initialize();
            // Only the group is sent at login here; no user name or password is passed.
            int serverVersion = server.loginByOSAuth(group);
            if (serverVersion != PROTOCOL_VERSION) {
                throw new BusException(
                        "The Aptitude Server communicate with different protocol version.");
            }
        } catch (Exception e) {
            LogUtil.getLogger().error(e.getCause(), e);
            closeSession();
            throw new BusException(e.getMessage(), e);
        }

        return server;
    }

    /**
     * Calculates the hash value of the plain string.
     *
     * @param plain The string that will be hashed using SHA1 algorithm.
     * @return Hex encoded string representing value of calculated hash.
     */
    @SuppressWarnings("static-access")
    static String sha1Hash(String plain) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA1");
        // A null input is hashed as if it were the empty string.
        return toHexString(digester.digest((plain == null ? "" : plain)
                .getBytes())).intern();
    }

    /**
     * Hex encodes the given bytes.
     */
    static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(AptitudeBusSession.toHexString(b));
        }
        return builder.toString();
    }

    /**
     * Hex encodes a single byte as two characters.
     */
    static String toHexString(byte b) {
        // Masking with 0xFF drops sign extension, so byte -1 becomes 255 and prints as "ff", while
        // byte 10 gives "a" and is padded to "0a".
        String str = Integer.toHexString(0x00FF & b);
        return str.length() != 2 ? "0" + str : str;
    }

    /**
     * @param hashString Hex encoded string representing value of calculated hash.
     */
    static byte[] getBytes(String hashString) {
        // Expects an even-length string of hex pairs as made by toHexString; the pair at index i
        // fills result[i / 2], so "0aff" yields the bytes 10 and -1.
        byte[] result = new byte[hashString.length() / 2];

        for (int i = 0; i < hashString.length(); i = i + 2) {
            String byteStr = hashString.substring(i, i + 2);
            int v = Integer.decode("0x" + byteStr);
            result[i / 2] = (byte) (v & 0x00FF);

        }

        return result;
    }
}
