package uk.co.cybenex.aptitude.bus;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.network.Connector;
import uk.co.cybenex.aptitude.bus.network.Hub;
import uk.co.cybenex.aptitude.bus.network.NetUtils;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.network.SocketConnection;
import uk.co.cybenex.aptitude.bus.network.SubsystemNotFoundException;
import uk.co.cybenex.aptitude.bus.protocol.AptitudeCallType;
import uk.co.cybenex.aptitude.bus.protocol.AptitudeServiceType;
import uk.co.cybenex.aptitude.bus.protocol.BPCallRequest;
import uk.co.cybenex.aptitude.bus.protocol.BPCallResponse;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLoginErrorResponse;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLoginRequest;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLoginResponse;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLogoutRequest;
import uk.co.cybenex.aptitude.bus.protocol.GeneralErrorResponse;
import uk.co.cybenex.aptitude.bus.protocol.GeneralSuccessResponse;
import uk.co.cybenex.aptitude.bus.protocol.IsProjectRegisteredRequest;
import uk.co.cybenex.aptitude.bus.protocol.IsProjectRegisteredResponse;
import uk.co.cybenex.aptitude.bus.protocol.LogEventRequest;
import uk.co.cybenex.aptitude.bus.protocol.LoginErrorReason;
import uk.co.cybenex.aptitude.bus.protocol.RefreshSecurityContext;
import uk.co.cybenex.aptitude.bus.protocol.RequestBase;
import uk.co.cybenex.aptitude.bus.protocol.SecurityContext;
import uk.co.cybenex.aptitude.bus.protocol.SecurityModel;
import uk.co.cybenex.aptitude.bus.protocol.StartSharedSecuritySessionRequest;
import uk.co.cybenex.aptitude.bus.protocol.StopSharedSecuritySessionRequest;
import uk.co.cybenex.aptitude.bus.protocol.dataobject.AptitudeDataMessage;
import uk.co.cybenex.aptitude.bus.protocol.exceptions.BusServerException;
import uk.co.cybenex.aptitude.bus.protocol.exceptions.BusinessLoginException;
import uk.co.cybenex.aptitude.bus.response.ServiceCallResponseWrapper;
import uk.co.cybenex.aptitude.bus.subsystems.SerializingClient;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.endpoint.BusServerEndPoint;
import uk.co.cybenex.aptitude.exceptions.DataObjectInvalidException;
import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IMessage;

/**
 * Bus Server connection specific client for Executor scripts.
 */
public class ExecutorBusServerConnection extends BusServerConnection implements Serializable {
    private static final long serialVersionUID = 8323771941834589740L;

    private String projectFolderAndName;

    private DataFormatRegistry registry;

    public ExecutorBusServerConnection(SerializingClient client, Peer busServer,
            DataFormatRegistry registry, String projectFolderAndName, long timeout) {

        super(client, busServer, timeout);

        this.registry = registry;
        this.projectFolderAndName = projectFolderAndName;

    }

    /**
     * Requests sent without context go to this connection's project with no session and no IP
     * address.
     */
    @Override
    protected IMessage transmit(IMessage request) throws IOException, TimeoutException, ClassNotFoundException {
        return transmit(request, projectFolderAndName, null, null);
    }

    /**
     * Every request sent through this class passes here, so the session id, project routing and
     * client IP are written onto the request right before sending. They overwrite anything already
     * set on it, including with null.
     */
    protected IMessage transmit(IMessage message, String overrideProjectFolderAndName, String sessionId, String clientIpAddress)
            throws IOException, TimeoutException, ClassNotFoundException {

        if (message instanceof RequestBase) {
            RequestBase request = (RequestBase) message;
            request.setSessionId(sessionId);
            // A null or empty override falls back to this connection's own project. The routing
            // target is never left blank on this path, provided the field itself is set.
            if (overrideProjectFolderAndName != null && !overrideProjectFolderAndName.isEmpty()) {
                request.setProjectFolnerAndName(overrideProjectFolderAndName);
            } else {
                request.setProjectFolnerAndName(this.projectFolderAndName);
            }

            request.setIpAddress(clientIpAddress);
        }

        // Only class names are logged, never the payload, because login requests carry
        // credentials.
        LogUtil.getLogger().debug("Request: " + (message != null ? message.getClass().getName() : "(null)"));

        IMessage response = null;

        try {
            response = getClient().transmit(message, getBusServer(), getTimeoutAsDate());

        } catch (SubsystemNotFoundException e) {
            LogUtil.getLogger().fatal(e.getMessage(), e);
            throw new IOException("Aptitude response could not be read by this client (subsystem mismatch)", e);
        }

        LogUtil.getLogger().debug("Response: " + (response != null ? response.getClass().getName() : "(null)"));

        return response;
    }

    /**
     * Authenticate user with the Business Platform using credentials.
     *
     * @param userName
     *            (PA person name OR name@domain, where domain is a company alias)
     * @param userPassword
     *            User password
     * @param restrictToGroup
     *            Attempt login only if user is member of given group. Return null in allowedGroup
     *            in security context.
     * @param domainName
     *            Login domain. If null (PA person name) or name@domain login is used
     * @param areGroupsExplicit
     *            Specifies whether calling for explicit user groups or method definitions
     * @param ntlm
     *            Indicates whether NTLM authentication is used to login user.
     * @return If authentication successful user Security Context is returned. Otherwise login
     *         Unsuccessful exception is thrown.
     */
    public SecurityContext login(String userName, String userPassword, String restrictToGroup, String domainName,
            boolean areGroupsExplicit, boolean exclusiveLogin, boolean ntlm, String sessionId, String clientIpAddress)
            throws IOException, TimeoutException, ClassNotFoundException, BusinessLoginException, BusServerException {

        return this.login(userName, userPassword, "", restrictToGroup, domainName, areGroupsExplicit,
                exclusiveLogin, ntlm ? SecurityModel.NTLM : SecurityModel.Basic, sessionId, clientIpAddress);
    }

    /**
     * Authenticate user with the Business Platform using credentials.
     *
     * @param userName
     *            (PA person name OR name@domain, where domain is a company alias)
     * @param userPassword
     *            User password
     * @param restrictToGroup
     *            Attempt login only if user is member of given group. Return null in allowedGroup
     *            in security context.
     * @param domainName
     *            Login domain. If null (PA person name) or name@domain login is used
     * @param areGroupsExplicit
     *            Specifies whether calling for explicit user groups or method definitions
     * @param model
     *            Defines security model used for authentication.
     * @return If authentication successful user Security Context is returned. Otherwise login
     *         Unsuccessful exception is thrown.
     */
    public SecurityContext login(String userName, String userPassword, String restrictToGroup, String domainName,
            boolean areGroupsExplicit, boolean exclusiveLogin, SecurityModel model, String sessionId, String clientIpAddress)
            throws IOException, TimeoutException, ClassNotFoundException, BusinessLoginException, BusServerException {

        return this.login(userName, userPassword, "", restrictToGroup, domainName, areGroupsExplicit,
                exclusiveLogin, model, sessionId, clientIpAddress);
    }

    /**
     * Authenticate user with the Business Platform using credentials.
     *
     * @param userName
     *            (PA person name OR name@domain, where domain is a company alias)
     * @param userPassword
     *            User password
     * @param restrictToGroup
     *            Attempt login only if user is member of given group. Return null in allowedGroup
     *            in security context.
     * @param domainName
     *            Login domain. If null (PA person name) or name@domain login is used
     * @param areGroupsExplicit
     *            Specifies whether calling for explicit user groups or method definitions
     * @param ntlm
     *            Indicates whether NTLM authentication is used to login user.
     * @return If authentication successful user Security Context is returned. Otherwise login
     *         Unsuccessful exception is thrown.
     */
    public SecurityContext login(String userName, String userPassword, String userPasswordSalt, String restrictToGroup,
            String domainName, boolean areGroupsExplicit, boolean exclusiveLogin, boolean ntlm, String sessionId, String clientIpAddress) throws IOException,
            TimeoutException, ClassNotFoundException, BusinessLoginException, BusServerException {

        return this.login(userName, userPassword, userPasswordSalt, restrictToGroup,
                domainName, areGroupsExplicit, exclusiveLogin, ntlm ? SecurityModel.NTLM : SecurityModel.Basic, sessionId, clientIpAddress);
    }

    /**
     * Authenticate user with the Business Platform using credentials.
     *
     * @param userName
     *            (PA person name OR name@domain, where domain is a company alias)
     * @param userPassword
     *            User password
     * @param restrictToGroup
     *            Attempt login only if user is member of given group. Return null in allowedGroup
     *            in security context.
     * @param domainName
     *            Login domain. If null (PA person name) or name@domain login is used
     * @param areGroupsExplicit
     *            Specifies whether calling for explicit user groups or method definitions
     * @param model
     *            Defines security model used for authentication.
     * @return If authentication successful user Security Context is returned. Otherwise login
     *         Unsuccessful exception is thrown.
     */
    public SecurityContext login(String userName, String userPassword, String userPasswordSalt, String restrictToGroup,
            String domainName, boolean areGroupsExplicit, boolean exclusiveLogin, SecurityModel model, String sessionId, String clientIpAddress) throws IOException,
            TimeoutException, ClassNotFoundException, BusinessLoginException, BusServerException {

        // All login overloads end here. The boolean forms map ntlm to NTLM or Basic, and the forms
        // without a salt pass an empty string.
        BusinessLoginRequest loginRequest = new BusinessLoginRequest(userName, userPassword, userPasswordSalt, restrictToGroup,
                domainName, areGroupsExplicit, exclusiveLogin, model);

        IMessage loginResponse = transmit(loginRequest, projectFolderAndName, sessionId, clientIpAddress);

        if (loginResponse instanceof BusinessLoginResponse) {

            return ((BusinessLoginResponse) loginResponse).getSecurityContext();

        } else if (loginResponse instanceof BusinessLoginErrorResponse) {

            String message = null;
            BusinessLoginErrorResponse resp = (BusinessLoginErrorResponse) loginResponse;
            // The server's error text is passed on only when the reason is
            // SecurityServiceDisabled. For every other reason the exception carries just the
            // reason and a null message.
            if (resp.getErrorReason() == LoginErrorReason.SecurityServiceDisabled) {
                message = resp.getErrorMessage();
            }
            throw new BusinessLoginException(resp.getErrorReason(), message);

        } else if (loginResponse instanceof GeneralErrorResponse) {

            throw new BusServerException(((GeneralErrorResponse) loginResponse).getErrorMessage());

        } else {
            // Also reached when the response is null.
            throw new BusServerException("Unknown login error occured.");
        }
    }

    /**
     * Revoke user security context to prevent usage of credentials.
     *
     * @throws BusServerException
     *             Server refused to logout specified user.
     * @throws TimeoutException
     *             if TimeoutException occurs while sending request message.
     * @throws IOException
     *             If I/O error occurs.
     * @throws ClassNotFoundException
     *             If expected data format (class) cannot be found in class path on this client.
     */
    public void logout(String sessionId, String clientIpAddress) throws BusServerException, TimeoutException, IOException, ClassNotFoundException {

        BusinessLogoutRequest logoutRequest = new BusinessLogoutRequest();

        // Logout succeeds only on an explicit success response. A null or unexpected response is
        // thrown as an error, not ignored.
        IMessage response = transmit(logoutRequest, projectFolderAndName, sessionId, clientIpAddress);

        if (response instanceof GeneralSuccessResponse) {
            return;
        } else if (response instanceof GeneralErrorResponse) {
            throw new BusServerException(((GeneralErrorResponse) response).getErrorMessage());
        } else {
            throw new BusServerException("Unknown logout error occured.");
        }

    }

    /**
     * Refreshes current client security context using security session id.
     *
     * @return {@link SecurityContext}
     * @throws IOException
     *             If I/O error occurs.
     * @throws TimeoutException
     *             if timeout occurs while sending request message
     * @throws BusServerException
     *             Server refused to refresh security context based on specified sessionId.
     */
    public SecurityContext refreshSecurityContext(String sessionId, String clientIpAddress) throws IOException,
            TimeoutException, ClassNotFoundException, BusServerException {

        // A successful refresh comes back as the same response type as a login, so the security
        // context is read from it the same way.
        IMessage response = transmit(new RefreshSecurityContext(), this.projectFolderAndName, sessionId, clientIpAddress);

        if (response instanceof BusinessLoginResponse) {
            return ((BusinessLoginResponse) response).getSecurityContext();
        } else if (response instanceof GeneralErrorResponse) {
            throw new BusServerException(((GeneralErrorResponse) response).getErrorMessage());
        } else {
            throw new BusServerException("Unknown error occurred while refreshing security context.");
        }
    }

    /**
     * Main calling method used from Aptitude Custom Executor process to invoke an Aptitude Service.
     *
     * @param type
     *            Service type to call
     * @param projectName
     *            Service project name
     * @param serviceName
     *            Service name without folder or project name
     * @param sourceName
     *            Name of machine or service making this request
     * @param left
     *            Left hand side argument. If left is not used, use Aramis Null (LeftTag.Null)
     * @param right
     *            Right hand side argument, may be <b>null</b>.
     * @param locale
     *            Locale ID for session culture
     * @return Right hand side returned by specified service for specified left hand side.
     * @throws TimeoutException
     *             If timeout occurs while waiting for response from the Aptitude
     * @throws IOException
     *             If I/O error occurs while sending BPQL command to hosted Aptitude Service
     * @throws ClassNotFoundException
     *             If expected serialized form ('class') of message is not found
     * @throws BusServerException
     *             Failed to successfully call specified hosted service.
     * @throws DataObjectInvalidException
     *             An attempt was made to serialise a
     *             {@link uk.co.cybenex.aptitude.data.dataobject.DataObject DataObject} which did
     *             not adhere to the structure definition.
     */
    public ServiceCallResponseWrapper callAptitudeService(AptitudeServiceType type, String projectName, String serviceName,
            String sourceName, String hostingFolder, String hostingProject, String sessionId, String clientIpAddress,
            DataObjectMessage left, DataObjectMessage right, Locale locale)
            throws TimeoutException, IOException, ClassNotFoundException, BusServerException, DataObjectInvalidException {

        return callAptitudeService(type, projectName, serviceName, sourceName, hostingFolder, hostingProject,
                sessionId, clientIpAddress, left, right, locale, AptitudeCallType.Execute);
    }

    /**
     * Main calling method used from Aptitude Custom Executor process to invoke an Aptitude Service.
     *
     * @param type
     *            Service type to call
     * @param projectName
     *            Service project name
     * @param serviceName
     *            Service name without folder or project name
     * @param sourceName
     *            Name of machine or service making this request
     * @param left
     *            Left hand side argument. If left is not used, use Aramis Null (LeftTag.Null)
     * @param right
     *            Right hand side argument, may be <b>null</b>.
     * @param locale
     *            Locale ID for session culture
     * @return Right hand side returned by specified service for specified left hand side.
     * @throws TimeoutException
     *             If timeout occurs while waiting for response from the Aptitude
     * @throws IOException
     *             If I/O error occurs while sending BPQL command to hosted Aptitude Service
     * @throws ClassNotFoundException
     *             If expected serialized form ('class') of message is not found
     * @throws BusServerException
     *             Failed to successfully call specified hosted service.
     * @throws DataObjectInvalidException
     *             An attempt was made to serialise a
     *             {@link uk.co.cybenex.aptitude.data.dataobject.DataObject DataObject} which did
     *             not adhere to the structure definition.
     */
    public ServiceCallResponseWrapper callAptitudeService(AptitudeServiceType type, String projectName, String serviceName,
            String sourceName, String hostingFolder, String hostingProject, String sessionId, String clientIpAddress, DataObjectMessage left,
            DataObjectMessage right, Locale locale, AptitudeCallType callType)
            throws TimeoutException, IOException, ClassNotFoundException, BusServerException, DataObjectInvalidException {

        // The left side is always wrapped, so a caller with no left value must pass a null-marker
        // object instead of null. The right side may be null and is then sent as null.
        AptitudeDataMessage leftMessage = new AptitudeDataMessage(projectName, this.registry.getStructureId(), left);

        AptitudeDataMessage rightMessage = null;

        if (right != null) {
            rightMessage = new AptitudeDataMessage(projectName, this.registry.getStructureId(), right);
        }

        BPCallRequest bpCallRequest = new BPCallRequest(serviceName, projectName, sourceName,
                hostingFolder, hostingProject, type, leftMessage, rightMessage, getLocaleId(locale), callType);

        String destination = null;

        // Both hosting values must be non-empty to route to hostingFolder/hostingProject. If
        // either is empty the call goes to this connection's project. A null in either one throws
        // NullPointerException here.
        if (!hostingFolder.isEmpty() && !hostingProject.isEmpty()) {
            destination = hostingFolder + "/" + hostingProject;
        } else {
            destination = this.projectFolderAndName;
        }

        IMessage bpCallResponse = transmit(bpCallRequest, destination, sessionId, clientIpAddress);

        if (bpCallResponse instanceof BPCallResponse) {
            BPCallResponse response = (BPCallResponse) bpCallResponse;

            // A successful call that carries no data object returns null rather than a wrapper, so
            // callers must handle null.
            if (response.getDataObject() != null) {
                return new ServiceCallResponseWrapper(response.getTargetName(),
                        this.registry.getDataMessage(response.getDataObject()));
            } else {
                return null;
            }
        } else if (bpCallResponse instanceof GeneralErrorResponse) {
            throw new BusServerException(((GeneralErrorResponse) bpCallResponse).getErrorMessage());
        } else {
            throw new BusServerException("Unknown error occured while calling Aptitude Service.");
        }
    }

    /**
     * Tests if current client's (this Aptitude) project is registered with Bus Server to obtain its
     * configuration information.
     *
     * @return <code>true</code> if this Aptitude client is registered with the hosting BP
     * @throws IOException
     *             If I/O error occurs.
     * @throws TimeoutException
     *             If timeout occurs while waiting for response
     * @throws ClassNotFoundException
     *             If serialized class description of expected message is not found.
     */
    public boolean isProjectRegistered() throws IOException, TimeoutException, ClassNotFoundException {

        // Any response that is not an IsProjectRegisteredResponse, such as an error, maps to false
        // like null.
        IMessage answer = transmit(new IsProjectRegisteredRequest());
        return answer instanceof IsProjectRegisteredResponse && ((IsProjectRegisteredResponse) answer).isRegistered();
    }

    /**
     * This operation attaches interactive auxiliary session to server side master session referenced
     * by <i>masterSessionId</i>.
     *
     * @param slaveSessionId
     *            Auxiliary session.
     * @param masterSessionId
     *            Server side session to start sharing with specified auxiliary session referenced by
     *            <i>slaveSessionId</i>.
     * @param masterProjectAndFolderName
     *            Project context name of the session
     * @throws BusServerException
     *             Bus Server related failure.
     */
    public void attachSlaveSessionToMaster(String slaveSessionId, String masterSessionId, String masterProjectAndFolderName)
            throws IOException, TimeoutException, ClassNotFoundException, BusServerException {

        StartSharedSecuritySessionRequest request = new StartSharedSecuritySessionRequest(masterSessionId, masterProjectAndFolderName);

        // The slave session is sent as the request session id, and the master id travels inside
        // the request body. No client IP address is sent.
        IMessage response = transmit(request, this.projectFolderAndName, slaveSessionId, null);

        // Anything other than an error response, including null, is treated as success.
        if (response instanceof GeneralErrorResponse) {
            throw new BusServerException(((GeneralErrorResponse) response).getErrorMessage());
        }
    }

    /**
     * Allows detach of auxiliary slave session.
     *
     * @param slaveSessionId
     *            Auxiliary session.
     *
     * @throws BusServerException
     *             Bus Server related failure.
     */
    public void detachSlaveSessionFromMaster(String slaveSessionId) throws IOException, TimeoutException, ClassNotFoundException, BusServerException {

        StopSharedSecuritySessionRequest request = new StopSharedSecuritySessionRequest();

        IMessage response = transmit(request, this.projectFolderAndName, slaveSessionId, null);

        // As with attach, only an explicit error response fails the call.
        if (response instanceof GeneralErrorResponse) {
            throw new BusServerException(((GeneralErrorResponse) response).getErrorMessage());
        }
    }

    /**
     * Allows to send logging events received by <code>Executor</code> to the Bus logging service.
     *
     * @return true if logToServer was successful
     * @throws BusServerException
     *             Bus Server related failure.
     */
    public boolean sendLoggingEventToBus(LogEventRequest request) throws IOException, TimeoutException, ClassNotFoundException, BusServerException {

        // Goes through the default routing, with no session and no IP address.
        IMessage sendLoggingEventResponse = transmit(request);

        if (sendLoggingEventResponse instanceof GeneralSuccessResponse) {
            return true;
        } else if (sendLoggingEventResponse instanceof GeneralErrorResponse) {
            throw new BusServerException(((GeneralErrorResponse) sendLoggingEventResponse).getErrorMessage());
        } else {
            throw new BusServerException("Unknown error occured while sending logging event to the Bus server.");
        }

    }

    /**
     * Gets Locale id.
     *
     * @param locale
     *            {@link Locale}
     * @return Locale id String
     */
    private String getLocaleId(Locale locale) {
        if (locale == null) {
            return null;
        }

        // Produces "language" or "language-country". For example, Locale.UK gives "en-GB" and
        // Locale.ENGLISH gives "en". Variant and script are dropped.
        if (locale.getCountry() == null || locale.getCountry().isEmpty()) {
            return locale.getLanguage();
        } else {
            return locale.getLanguage() + "-" + locale.getCountry();
        }
    }

    public void disconnect() {
        // Closes every connection of the hub this peer belongs to, not only the bus server link.
        // Safe to call when no peer or hub is set.
        if (this.getBusServer() != null && this.getBusServer().hub != null) {
            this.getBusServer().hub.closeConnections();
        }
    }

    /**
     * Walks the endpoint list in order, up to reconnectionAttempts passes, and returns the first
     * connection that opens (and, if checkIsProjectRegistered is set, whose project is registered).
     * If reconnectionAttempts is zero or less, or the list is empty, no attempt is made and
     * IOException is thrown.
     */
    public static ExecutorBusServerConnection connect(List<BusServerEndPoint> endpoints,
            int reconnectionAttempts, long reconnectionPeriod, DataFormatRegistry registry, String projectName,
            boolean checkIsProjectRegistered, long timeout) throws IOException, TimeoutException {
        // Holds the time of the last failed attempt per endpoint, so the delay only applies when
        // the same endpoint is tried again, not between different endpoints.
        Map<BusServerEndPoint, Long> connectAttempt = new HashMap<>();

        ExecutorBusServerConnection connection = null;

        for (int i = 0; i < reconnectionAttempts; i++) {
            for (BusServerEndPoint busServer : endpoints) {
                try {
                    // checking time for this attempt
                    Long prev = connectAttempt.get(busServer);
                    long sleepTime = -1;
                    // Waits out the rest of reconnectionPeriod since this endpoint last failed.
                    // For example, with a period of 5000 ms and the last failure 1200 ms ago, it
                    // sleeps 3800 ms. On the first pass prev is null and nothing waits.
                    if (prev != null && (sleepTime = reconnectionPeriod - (System.currentTimeMillis() - prev)) > 0) {
                        Thread.sleep(sleepTime);
                    }
                } catch (InterruptedException ex) {
                }

                connection = tryCreateConnection(busServer.getAddress(), busServer.getPort(), registry,
                                                 projectName, checkIsProjectRegistered, timeout);

                if (connection != null) {
                    break; // stop attempt to connect
                }

                // Only failures are stamped. A success leaves the loop before this line.
                connectAttempt.put(busServer, System.currentTimeMillis());
            }
            // The inner break only leaves the endpoint loop, so the outer loop has to stop as
            // well.
            if (connection != null) {
                break; // stop attempt to connect
            }
        }

        if (connection == null) {
            // The message is a fixed key-like string, not a formatted description of the failure.
            throw new IOException("{NotConnectedMessage}");
        } else {
            return connection;
        }
    }

    /**
     * Connects to a Peer.
     *
     * @param hub
     *            {@link uk.co.cybenex.aptitude.bus.network.Hub}
     * @param host
     *            Host to connect to
     * @param port
     *            Port to connect to
     * @return {@link uk.co.cybenex.aptitude.bus.network.Peer}
     */
    protected static Peer connectToPeer(Hub hub, String host, int port, long timeout) throws IOException, TimeoutException {

        Connector connector = new Connector(hub);

        return connector.connect(host, port, NetUtils.dateFromNow(timeout));
    }
    
    /**
     * Tries creating connection.
     *
     * @return ExecutorBusServerConnection or <b>null</b> in case of exception.
     */
    protected static ExecutorBusServerConnection tryCreateConnection(String host, int port,
            DataFormatRegistry registry, String projectName, boolean checkIsProjectRegistered, long timeout) {

        // Every attempt builds its own Hub and SerializingClient, so a failed attempt shares no
        // network state with the next one. On success the hub goes with the returned connection
        // and is closed through disconnect().
        Peer peer = null;

        Hub hub = new Hub();
        // The two numeric arguments are passed to SerializingClient as they stand; both are the
        // same on every attempt.
        SerializingClient client = new SerializingClient(30481, 9, hub);

        try {
            peer = connectToPeer(hub, host, port, timeout);
        } catch (IOException ex) {
            LogUtil.getLogger().trace(ex.getMessage(), ex);
        } catch (TimeoutException e) {
            LogUtil.getLogger().trace(e.getMessage(), e);
        }

        if (peer == null) {
            // Connect failures are logged only at trace level and turned into null, so connect()
            // can move on to the next endpoint.
            return null;
        }

        ExecutorBusServerConnection connection
                = new ExecutorBusServerConnection(client, peer, registry, projectName, timeout);

        if (!checkIsProjectRegistered) {
            return connection;
        } else {
            // Stays false on every path except a confirmed registration, so the finally block
            // closes the peer whenever null is returned after the socket was opened. A connection
            // that is returned keeps its peer open.
            boolean registered = false;
            // check if project is registered
            try {
                // A null or negative answer counts as not registered, and the caller moves on to
                // the next endpoint.
                if (!(registered = connection.isProjectRegistered())) {
                    return null;
                }
                return connection;
            } catch (IOException ex) {
                LogUtil.getLogger().trace(ex.getMessage(), ex);
                return null;
            } catch (TimeoutException ex) {
                LogUtil.getLogger().trace(ex.getMessage(), ex);
                return null;
            } catch (ClassNotFoundException ex) {
                LogUtil.getLogger().trace(ex.getMessage(), ex);
                return null;
            } finally {
                // This runs after the return value has been chosen, so the peer is closed before
                // the caller sees the null.
                if (!registered) {
                    peer.close();
                }
            }
        }

    }

    /**
     * False when there is no peer or no socket. Otherwise it reflects the socket's own connected
     * state.
     */
    public boolean isConnected() {
        Peer busServer = this.getBusServer();

        if (busServer == null) {
            return false;
        } else {
            SocketConnection socket = busServer.getConnection();
            return socket != null && socket.isConnected();
        }
    }

}
