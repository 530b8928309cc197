package uk.co.cybenex.aptitude.dpe.bus;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.dpe.dictionary.Function;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;

/**
 * One open session on the bus server. Only getSessionId, getAptitudeServerName and isConnected
 * declare no BusException. Every other call is a server round trip that can fail. The element
 * calls chain together: getProjectElements lists ids for one project and type, and
 * getProjectElement resolves each of those ids. setProjectElement stores an element together with
 * its outer representation, so both must describe the same element. Callers cannot tell from the
 * interface whether calls made after disconnect still reach the server; isConnected reports
 * whether the socket is still open.
 */
public interface IBusServerConnection {

    /**
     * Disconnects from the server.
     *
     * @throws BusException server fault. see exception description for more info
     */
    public void disconnect() throws BusException;

    /**
     * Returns list of the available projects.
     *
     * @return List of available projects.
     * @throws BusException server fault. see exception description for more info
     */
    List<AptitudeServerProjectId> getProjectsList() throws BusException;

    /**
     * Starts specific project.
     *
     * @param id ID of the project that should be started.
     * @throws BusException server fault. see exception description for more info
     */
    void startProject(AptitudeServerProjectId id) throws BusException;

    /**
     * Stops specific project.
     *
     * @param id ID of the project that should be stopped.
     * @throws BusException server fault. see exception description for more info
     */
    void stopProject(AptitudeServerProjectId id) throws BusException;

    /**
     * Returns list of the available Dynamic Project Functions (DPFs).
     *
     * @return List of the Dynamic Project Functions.
     * @throws BusException server fault. see exception description for more info
     */
    List<Function> getAvailableFunctions() throws BusException;

    /**
     * Returns list of the available Dynamic Project Elements (DPEs).
     *
     * @param id      Identifier of the project for which the DPE list will be
     *                returned.
     * @param typeDpe DPE type that filters the result set.
     * @return List of the Dynamic Project Elements, which were filtered by
     *                specified DPE type.
     * @throws BusException server fault. see exception description for more info
     */
    List<AptitudeProjectElementId> getProjectElements(AptitudeServerProjectId id, AptitudeProjectElementType typeDpe) throws BusException;

    /**
     * Returns Dynamic Project Element corresponding to the provided identifier.
     *
     * @param elementId Identifier of the Dynamic Project Element that must be
     *                  returned.
     * @return Dynamic Project Element with specified identifier.
     * @throws BusException server fault. see exception description for more info
     */
    AptitudeProjectElement getProjectElement(AptitudeProjectElementId elementId) throws BusException;

    /**
     * Saves outer representation of the Dynamic Project Element.
     *
     * @param projectElement Dynamic Project Element that must be stored.
     * @param dpeData        The outer representation of the DPE
     * @throws BusException server fault. see exception description for more info
     */
    public void setProjectElement(AptitudeProjectElement projectElement, String dpeData) throws BusException;

    /**
     * Declares no BusException, so it can be read when building an error report without a nested
     * try block.
     */
    public String getSessionId();

    /**
     * Also declares no BusException, so it can be read for logging or display without extra
     * exception handling.
     */
    public String getAptitudeServerName();

    /**
     * Returns true is the underlying communication socket is still opened.
     */
    public boolean isConnected();

    /**
     * Returns the configuration of the specific project id.
     *
     * @param id Identifier of the project whose configuration will be returned
     * @return Configuration file (*.cfg) of the project
     */
    public String getProjectConfig(AptitudeServerProjectId id) throws BusException;

    /**
     * Decrypts the given cypher text.
     *
     * @param cypher      The Base64 coded string that represent the cypher text
     * @param cert        Certificate that was used to encrypt data.
     * @param privateKey Private key that will be used to decrypt data.
     */
    public String decryptMessage(String cypher, X509Certificate cert, PrivateKey privateKey) throws BusException;
}
