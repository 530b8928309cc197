package uk.co.cybenex.aptitude.dpe.bus;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

/**
 * Opening a session yields the connection that all later project and element calls go through.
 */
public interface IAptitudeDynamicProjectElementSession {

    /**
     * Creates new Aptitude Session.
     *
     * @throws BusException Critical error during
     * connect to Aptitude Server
     */
    public IBusServerConnection connect(String busServerHost, int busServerPort, long busTimeout, String sessionID, String ipAdress, String aptitudeServer, String user, String group, String password) throws BusException;

}
