/*
 * Holds the settings of one client session with a bus server and lazily opens an
 * ExecutorBusServerConnection from them. A static connect factory builds the session and connects
 * at once. After that, login, refreshSecurityContext, logout and callAptitudeService each call
 * preSendMessage, which reconnects through initialize whenever isConnected is false, and each
 * passes the stored session id and client IP address with its request. The endpoint list and
 * settings are serialized but the connection is transient, so a deserialized session has no
 * connection until the next such call opens one.
 */
package uk.co.cybenex.aptitude.bus;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.bus.protocol.AptitudeCallType;
import uk.co.cybenex.aptitude.bus.protocol.AptitudeServiceType;
import uk.co.cybenex.aptitude.bus.protocol.LogEventRequest;
import uk.co.cybenex.aptitude.bus.protocol.SecurityContext;
import uk.co.cybenex.aptitude.bus.protocol.exceptions.BusServerException;
import uk.co.cybenex.aptitude.bus.protocol.exceptions.BusinessLoginException;
import uk.co.cybenex.aptitude.bus.response.ServiceCallResponseWrapper;
import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolDictionary;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.endpoint.BusServerEndPoint;
import uk.co.cybenex.aptitude.exceptions.DataObjectInvalidException;
import uk.co.cybenex.aptitude.log.LogUtil;

public class ExecutorBusSession implements Serializable {

	static {
		// Runs once when the class is loaded, so the bus protocol message handlers are registered
		// with the dictionary before any session can send or receive a message.
		ProtocolDictionary.registerSerializableHandlers(new BusProtocolMessages());
	}

    private static final long serialVersionUID = 6211876478043499992L;

    protected String sessionId = null;

    protected String clientIpAddress = null;

    protected String projectName = null;

    /**
     * Passed unchanged to ExecutorBusServerConnection.connect as the timeout for the connection.
     */
    protected long busTimeout = 0;

    /**
     * Passed with busReconnectionPeriod to ExecutorBusServerConnection.connect, which decides how
     * the attempts are spaced.
     */
    protected int busReconnectionAttempts = 0;

    protected long busReconnectionPeriod = 0;

    protected DataFormatRegistry registry = null;

    protected boolean checkIsProjectRegistered = true;

    /**
     * Ordered candidate servers handed to the connection. It is never null or empty after
     * construction: the single-server constructors add one entry and the list constructors reject
     * an empty list.
     */
    private List<BusServerEndPoint> endPoints = new ArrayList<BusServerEndPoint>();

    /**
     * First endpoint given at construction; it only feeds getBusServerHost and getBusServerPort
     * and is not updated by refreshBusEndpoints.
     */
    protected BusServerEndPoint mainEndpoint = null;

    //not serialized - (re)established on demand whenever the session is not connected
    protected transient ExecutorBusServerConnection connection = null;

    /**
     * Shared by all four constructors so every setting is assigned the same way before the
     * endpoint list is built.
     */
    private void construct(DataFormatRegistry registry, String sessionId, String clientIpAddress,
            String projectName, long busTimeout, int busReconnectionAttempts, long busReconnectionPeriod,
            boolean checkIsProjectRegistered) {

        this.sessionId = sessionId;
        this.clientIpAddress = clientIpAddress;
        this.projectName = projectName;
        this.registry = registry;
        this.busTimeout = busTimeout;
        this.busReconnectionAttempts = busReconnectionAttempts;
        this.busReconnectionPeriod = busReconnectionPeriod;
        this.checkIsProjectRegistered = checkIsProjectRegistered;
    }

    /**
     * Replaces the candidate servers with a copy of the given list, so later changes to the
     * caller's list have no effect here. An existing connection is not touched; the new list is
     * only used the next time initialize has to connect.
     */
    public void refreshBusEndpoints(List<BusServerEndPoint> endPoints) throws BusException {
    	if (null == endPoints || 0 == endPoints.size())
    		throw new BusException("The list of Bus Servers cannot be empty");
        this.endPoints = new ArrayList<BusServerEndPoint>(endPoints);
    }


    protected ExecutorBusSession(DataFormatRegistry registry, String sessionId, String clientIpAddress,
            String busServer, String projectName, int busServerPort, long busTimeout,
            int busReconnectionAttempts, long busReconnectionPeriod) {

    	construct(registry, sessionId, clientIpAddress, projectName, busTimeout, busReconnectionAttempts,
    			busReconnectionPeriod, true);
        // Builds the only endpoint from host and port and also adds it to the initially empty
        // list, so both the list and mainEndpoint refer to the same server.
        mainEndpoint = new BusServerEndPoint(busServer, busServerPort);
        endPoints.add(mainEndpoint);
    }


    protected ExecutorBusSession(DataFormatRegistry registry, String sessionId, String clientIpAddress,
            String busServer, String projectName, int busServerPort, long busTimeout,
            int busReconnectionAttempts, long busReconnectionPeriod, boolean checkIsProjectRegistered) {

    	construct(registry, sessionId, clientIpAddress, projectName, busTimeout, busReconnectionAttempts,
    			busReconnectionPeriod, checkIsProjectRegistered);
        mainEndpoint = new BusServerEndPoint(busServer, busServerPort);
        endPoints.add(mainEndpoint);
    }

    /**
     * protect against direct object creation
     */
    protected ExecutorBusSession(DataFormatRegistry registry, String sessionId, String clientIpAddress,
            String projectName, List<BusServerEndPoint> buses, long busTimeout,
            int busReconnectionAttempts, long busReconnectionPeriod) throws BusException {

    	construct(registry, sessionId, clientIpAddress, projectName, busTimeout, busReconnectionAttempts,
    			busReconnectionPeriod, true);
    	// The settings are already assigned at this point, but the exception means the caller
    	// never receives the half-built object.
    	if (null == buses || 0 == buses.size())
    		throw new BusException("The list of Bus Servers cannot be empty");
    	this.endPoints = new ArrayList<BusServerEndPoint>(buses);
    	// With several buses, the first one in the given order becomes the main endpoint.
    	mainEndpoint = endPoints.get(0);
    }



    /**
     * protect against direct object creation
     */
    protected ExecutorBusSession(DataFormatRegistry registry, String sessionId, String clientIpAddress,
            String projectName, List<BusServerEndPoint> buses, long busTimeout,
            int busReconnectionAttempts, long busReconnectionPeriod, boolean checkIsProjectRegistered) throws BusException {

    	construct(registry, sessionId, clientIpAddress, projectName, busTimeout, busReconnectionAttempts,
    			busReconnectionPeriod, checkIsProjectRegistered);
    	if (null == buses || 0 == buses.size())
    		throw new BusException("The list of Bus Servers cannot be empty");
    	this.endPoints = new ArrayList<BusServerEndPoint>(buses);
    	mainEndpoint = endPoints.get(0);
    }

    /**
     * Opens a new connection only when none is open, passing a copy of the endpoint list so the
     * connection cannot alter this session's list.
     */
    protected void initialize() throws IOException, TimeoutException {
        if (!isConnected()) {
        		this.connection = ExecutorBusServerConnection.connect(getBusServers(), getBusReconnectionAttempts(),
                    getBusReconnectionPeriod(),registry, projectName, getCheckIsProjectRegistered(), busTimeout);
        }
    }

    protected void doConnect() throws BusException {
        try {
            initialize();
        }
        catch (Exception exc) {
            // Any failure, checked or unchecked, is wrapped so that the static connect factories
            // report a single BusException type with the original cause attached.
            throw new BusException("Could not connect to Bus server", exc);
        }
    }


    /**
     * Called first by every request method that may need to reconnect; a session that was
     * deserialized or whose connection dropped is reconnected here before the request is sent.
     */
    protected void preSendMessage() throws IOException, TimeoutException{
        if (!isConnected()) {
            initialize();
        }
    }

    public SecurityContext login(String userName, String userPassword, String restrictToGroup,
                                 String domainName, boolean areGroupsExplicit, boolean exclusiveLogin) throws IOException, TimeoutException, ClassNotFoundException, BusinessLoginException, BusServerException {
        preSendMessage();
        // The literal false is an extra flag of the connection's login call; the session id and
        // client address are taken from this session rather than from the caller.
        return connection.login(userName, userPassword, restrictToGroup, domainName, areGroupsExplicit, exclusiveLogin, false, sessionId, clientIpAddress);
    }

    public SecurityContext refreshSecurityContext() throws IOException, TimeoutException, ClassNotFoundException, BusServerException {
        preSendMessage();
        return connection.refreshSecurityContext(sessionId, clientIpAddress);
    }

    public void logout() throws BusServerException, TimeoutException, IOException, ClassNotFoundException {
        preSendMessage();
        connection.logout(sessionId, clientIpAddress);
    }

    /**
     * Returns a copy so callers, including the connection, can reorder or change the list without
     * affecting the session.
     */
    protected List<BusServerEndPoint> getBusServers() {
    	return new ArrayList<BusServerEndPoint>(endPoints);
    }

    /**
     * Falls back to the literal "N/A" when the local host name cannot be resolved, logging the
     * reason only at trace level.
     */
    protected String getClientAddress() {
        try {
            InetAddress local = InetAddress.getLocalHost();
            return local.getCanonicalHostName();
        } catch (UnknownHostException e) {
            LogUtil.getLogger().trace(e.getMessage());
            return "N/A";
        }
    }

    /**
     * Connects to the BUS server.
     * @throws BusException if the connection could not be established.
     */
    public static ExecutorBusSession connect(DataFormatRegistry registry, String projectFolderAndName,
    		String sessionId, String clientIpAddress, String busServer, int busServerPort, long busTimeout,
    		int busReconnectionAttempts, long busReconnectionPeriod) throws BusException {
    	// The session is connected before it is returned, so a caller never receives an instance
    	// whose first connection attempt failed.
    	ExecutorBusSession session = new ExecutorBusSession(registry, sessionId, clientIpAddress, busServer,
    			projectFolderAndName, busServerPort, busTimeout, busReconnectionAttempts, busReconnectionPeriod);
        session.doConnect();
        return session;
    }

    /**
     * Connects to the BUS server.
     * @throws BusException if the connection could not be established.
     */
    public static ExecutorBusSession connect(DataFormatRegistry registry, String projectFolderAndName,
    		String sessionId, String clientIpAddress, String busServer, int busServerPort, long busTimeout,
    		int busReconnectionAttempts, long busReconnectionPeriod, boolean checkIsProjectRegistered) throws BusException {
    	ExecutorBusSession session = new ExecutorBusSession(registry, sessionId, clientIpAddress, busServer,
    			projectFolderAndName, busServerPort, busTimeout, busReconnectionAttempts, busReconnectionPeriod, checkIsProjectRegistered);
        session.doConnect();
        return session;
    }

    /**
     * Connects to the BUS server.
     * @throws BusException if the list of buses is empty or the connection could not be established.
     */
    public static ExecutorBusSession connect(DataFormatRegistry registry, String projectFolderAndName,
    		String sessionId, String clientIpAddress, List<BusServerEndPoint> buses, long busTimeout,
    		int busReconnectionAttempts, long busReconnectionPeriod) throws BusException {
    	// An empty or null bus list makes the constructor throw before any connection is tried.
    	ExecutorBusSession session = new ExecutorBusSession(registry, sessionId, clientIpAddress,
                projectFolderAndName, buses, busTimeout, busReconnectionAttempts, busReconnectionPeriod);
        session.doConnect();
        return session;
    }
    
    /**
     * Call a service from this project.
     */
    public ServiceCallResponseWrapper callAptitudeService(String sourceProjectName, String serviceName,
            AptitudeServiceType serviceType,
            String inputName, DataObjectMessage message,
            String hostingProjectFolder, String hostingProjectName, Locale locale)
                    throws IOException, TimeoutException, ClassNotFoundException, BusServerException, DataObjectInvalidException {
        preSendMessage();
         // The single-input call sends null as the second message; the cast picks the overload of
         // the connection method that takes two DataObjectMessage values.
         return connection.callAptitudeService(serviceType, sourceProjectName, serviceName, inputName,
                hostingProjectFolder, hostingProjectName, sessionId, clientIpAddress, message, (DataObjectMessage) null, locale);
    }
    
    /**
     * Call a 2 input service from this project.
     */
    public ServiceCallResponseWrapper callAptitudeService(String sourceProjectName, String serviceName,
            AptitudeServiceType serviceType, String inputName, DataObjectMessage left, DataObjectMessage right,
            String hostingProjectFolder, String hostingProjectName, Locale locale)
                    throws IOException, TimeoutException, ClassNotFoundException, BusServerException, DataObjectInvalidException {
        preSendMessage();
        return connection.callAptitudeService(serviceType, sourceProjectName, serviceName, inputName,
                hostingProjectFolder, hostingProjectName, sessionId, clientIpAddress, left, right, locale);
    }

    /**
     * Call a service from this project.
     */
    public ServiceCallResponseWrapper callAptitudeService(String sourceProjectName, String serviceName,
            AptitudeServiceType serviceType,
            String inputName, DataObjectMessage message,
            String hostingProjectFolder, String hostingProjectName, Locale locale, AptitudeCallType callType)
                    throws IOException, TimeoutException, ClassNotFoundException, BusServerException, DataObjectInvalidException {
        preSendMessage();
        return connection.callAptitudeService(serviceType, sourceProjectName, serviceName, inputName,
                hostingProjectFolder, hostingProjectName, sessionId, clientIpAddress, message, (DataObjectMessage) null, locale, callType);
    }

    /**
     * Uses the current connection directly without preSendMessage, so it requires a session that
     * is already connected.
     */
    public boolean isProjectRegistered() throws IOException, TimeoutException, ClassNotFoundException{
        return connection.isProjectRegistered();
    }

    /**
     * The parameter sessionId is the master's id and shadows the field; getSessionId() supplies
     * this session's own id as the slave being attached.
     */
    public void attachToMasterSession(String sessionId, String projectFolderAndName) throws IOException, TimeoutException, ClassNotFoundException, BusServerException {
         connection.attachSlaveSessionToMaster(getSessionId(), sessionId, projectFolderAndName);
    }

    public void detachFromMasterSession() throws IOException, TimeoutException, ClassNotFoundException, BusServerException {
        // Like attachToMasterSession, this needs an open connection because it does not reconnect
        // first.
        connection.detachSlaveSessionFromMaster(getSessionId());
    }

    public boolean sendLoggingEventToBus(LogEventRequest request) throws IOException, TimeoutException, ClassNotFoundException, BusServerException {
        return connection.sendLoggingEventToBus(request);
    }

    /**
     * Connecting happens in the static factories and lazily in preSendMessage, so this method has
     * nothing to do.
     */
    public void connect() {}

    /**
     * The connection field is kept after closing, so isConnected then depends on what the closed
     * connection reports, and the next request reconnects through preSendMessage if it reports
     * false.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * @deprecated use "getSessionId" instead
     */
    @Deprecated
	protected String getSesionId() {
		return sessionId;
	}

    public String getSessionId() {
        return sessionId;
    }

    protected String getBusServerHost() {
        // Returns null and, in getBusServerPort, 0 when there is no main endpoint, rather than
        // failing.
        return mainEndpoint == null ? null : mainEndpoint.getAddress();
    }

    protected String getProjectName() {
        return projectName;
    }

    protected int getBusServerPort() {
		return mainEndpoint == null ? 0 : mainEndpoint.getPort();
	}

    protected long getBusTimeout() {
        return busTimeout;
    }

    protected int getBusReconnectionAttempts() {
        return busReconnectionAttempts;
    }

    protected long getBusReconnectionPeriod() {
        return busReconnectionPeriod;
    }

    protected boolean getCheckIsProjectRegistered() {
        return checkIsProjectRegistered;
    }

    /**
     * A null connection, as after construction failure or deserialization, counts as not
     * connected.
     */
    public boolean isConnected() {
        if (connection == null) {
            return false;
        }
        return connection.isConnected();
    }
}
