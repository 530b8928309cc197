/*
 * Stand-in for the bus server (not the real server): accepts the client's connections on
 * 127.0.0.1, speaks the wire protocol with the project's own classes, and answers the requests of
 * subsystem 30481 from the data file it was started with.
 *
 * Usage: BusServerStandIn PORT DATA_FILE
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;

import standin.messages.Counterparts;
import uk.co.cybenex.aptitude.bus.BusProtocolMessages;
import uk.co.cybenex.aptitude.bus.io.BufferedSocketWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.network.CoreAckMessage;
import uk.co.cybenex.aptitude.bus.network.CoreSynMessage;
import uk.co.cybenex.aptitude.bus.network.Hub;
import uk.co.cybenex.aptitude.bus.network.Message;
import uk.co.cybenex.aptitude.bus.network.MessageReader;
import uk.co.cybenex.aptitude.bus.network.NetUtils;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.network.SocketConnection;
import uk.co.cybenex.aptitude.bus.network.Subsystem;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLoginErrorResponse;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLoginRequest;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLoginResponse;
import uk.co.cybenex.aptitude.bus.protocol.BusinessLogoutRequest;
import uk.co.cybenex.aptitude.bus.protocol.GeneralErrorResponse;
import uk.co.cybenex.aptitude.bus.protocol.GeneralSuccessResponse;
import uk.co.cybenex.aptitude.bus.protocol.IsProjectRegisteredRequest;
import uk.co.cybenex.aptitude.bus.protocol.LoginErrorReason;
import uk.co.cybenex.aptitude.bus.protocol.RefreshSecurityContext;
import uk.co.cybenex.aptitude.bus.protocol.RequestBase;
import uk.co.cybenex.aptitude.bus.protocol.SecurityContext;
import uk.co.cybenex.aptitude.bus.protocol.StopSharedSecuritySessionRequest;
import uk.co.cybenex.aptitude.bus.serialization.SerializableMessage;
import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolDictionary;
import uk.co.cybenex.aptitude.data.AttributeType;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.AptitudeProjectElementIdSerializerDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerFunctionsListRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerWrappedRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.WrappedRequestType;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ChangeProjectStateRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.CommonServerOperationResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ErrorResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectsResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementHeadersOfTypeRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementSourceResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetSchemasRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetSchemasResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.LoginRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.LoginResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.MayIRedeployProjectElementRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.MayIRedeployProjectElementResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.OkResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectElementSource;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectState;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.RedeployProjectElementSourceRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.DeploymentType;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Project;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Schema;
import uk.co.cybenex.aptitude.dpe.bus.protocol.reflectionutil.DPEHandlers;
import uk.co.cybenex.aptitude.log.LogPriority;
import uk.co.cybenex.aptitude.log.LogSource;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.metamodel.RevisionInfo;
import uk.co.cybenex.aptitude.serialization.IMessage;

public class BusServerStandIn extends Subsystem {

    private static final long serialVersionUID = 1L;

    /** The subsystem the client's sessions talk to. */
    public static final int SUBSYSTEM_ID = 30481;
    private static final long HANDSHAKE_TIMEOUT_MS = 5000;
    private static final String SERVER_VERSION = "267";

    protected final StandInData data;
    /** Peers whose login was accepted. */
    private final Set<Peer> loggedIn = Collections.synchronizedSet(new HashSet<Peer>());
    /** Business sessions of the executor, by session id. */
    private final Map<String, SecurityContext> businessSessions = new ConcurrentHashMap<>();

    private final Decryptor decryptor;

    public BusServerStandIn(Hub hub, StandInData data, Decryptor decryptor) {
        super(SUBSYSTEM_ID, hub);
        this.data = data;
        this.decryptor = decryptor;
        ProtocolDictionary.registerSerializableHandlers(new DPEHandlers());
        ProtocolDictionary.registerSerializableHandlers(new BusProtocolMessages());
        for (Class<? extends IMessage> counterpart : Counterparts.ALL) {
            ProtocolDictionary.addMessageClazz(counterpart);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        StandInData data = StandInData.load(Paths.get(args[1]));
        Hub hub = new Hub();
        new BusServerStandIn(hub, data, new Decryptor(Paths.get(args[1]).resolveSibling("keys")));
        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        System.out.println("Stand-in bus server '" + data.serverName + "' listening on 127.0.0.1:" + port);
        while (true) {
            SocketChannel channel = server.accept();
            try {
                accept(hub, channel);
            } catch (Exception e) {
                System.out.println("handshake failed: " + e);
                channel.close();
            }
        }
    }

    /** The mirror of Connector.connect: read the syn, answer an ack with this hub's id, start reading. */
    static void accept(Hub hub, SocketChannel channel) throws Exception {
        channel.configureBlocking(false);
        SocketConnection connection = new SocketConnection(channel);
        connection.start();
        Date timeout = NetUtils.dateFromNow(HANDSHAKE_TIMEOUT_MS);
        CoreSynMessage syn = new CoreSynMessage(new StreamReader(connection.getReader()), timeout);
        send(connection, new CoreAckMessage(hub.getId()), timeout);
        Peer peer = hub.registerConnection(connection, syn.hubId);
        MessageReader reader = new MessageReader(peer, connection.getReader());
        connection.registerReader(reader);
        reader.start();
    }

    @Override
    protected void handleMessage(SerializableMessage msg, Peer peer) {
        IMessage reply;
        try {
            reply = handle(msg.getMessage(), peer);
        } catch (Exception e) {
            reply = new GeneralErrorResponse("Stand-in failed: " + e);
        }
        try {
            send(peer.getConnection(), new SerializableMessage(msg.getHeader(), reply), NetUtils.dateFromNow(HANDSHAKE_TIMEOUT_MS));
        } catch (Exception e) {
            System.out.println("reply failed: " + e);
        }
    }

    /** Writes one message under the connection's write lock, as the client's senders do. */
    private static void send(SocketConnection connection, Message message, Date timeout) throws Exception {
        connection.lockWrite();
        try {
            StreamWriter writer = new StreamWriter(new BufferedSocketWriter(connection));
            try {
                message.write(writer, timeout);
            } finally {
                writer.flush();
            }
        } finally {
            connection.unlockWrite();
        }
    }

    protected IMessage handle(IMessage request, Peer peer) throws Exception {
        if (request instanceof Counterparts.LogEvent) {
            Counterparts.LogEvent event = (Counterparts.LogEvent) request;
            log("LogEvent [" + LogSource.getByMnemonic(event.source) + ", " + LogPriority.getByMnemonic(event.priority)
                    + ", level " + event.level + "] " + event.message);
            return new GeneralSuccessResponse();
        }
        if (request instanceof AptitudeServerWrappedRequest) {
            AptitudeServerWrappedRequest<?> wrapped = (AptitudeServerWrappedRequest<?>) request;
            if (!data.serverName.equals(wrapped.getServerName())) {
                log("wrapped request for unknown server '" + wrapped.getServerName() + "'");
                return error("Unknown Aptitude Server '" + wrapped.getServerName() + "'");
            }
            IMessage message = wrapped.getMessage();
            if (message instanceof LoginRequest) {
                return login((LoginRequest) message, peer);
            }
            if (!loggedIn.contains(peer)) {
                log(name(message) + " refused: not logged in");
                return error("Not logged in");
            }
            if (wrapped.getType() == WrappedRequestType.LOGOUT) {
                log("Logout");
                loggedIn.remove(peer);
                return ok();
            }
            return handleWrapped(message, wrapped);
        }
        if (request instanceof AptitudeServerFunctionsListRequest) {
            AptitudeServerFunctionsListRequest list = (AptitudeServerFunctionsListRequest) request;
            if (!data.serverName.equals(list.getServerName()) || !loggedIn.contains(peer)) {
                log("AptitudeServerFunctionsList refused");
                return error("Not logged in to '" + list.getServerName() + "'");
            }
            log("AptitudeServerFunctionsList");
            return functions();
        }
        if (request instanceof RequestBase) {
            return handleExecutor((RequestBase) request);
        }
        return unhandled(request);
    }

    protected IMessage handleWrapped(IMessage message, AptitudeServerWrappedRequest<?> wrapped) throws Exception {
        if (message instanceof GetSchemasRequest) {
            log("GetSchemas");
            GetSchemasResponse response = new GetSchemasResponse();
            for (StandInData.Schema s : data.schemas.values()) {
                Schema schema = new Schema();
                schema.setId(s.id);
                schema.setName(s.name);
                response.getSchemas().add(schema);
            }
            return response;
        }
        if (message instanceof Counterparts.ProjectsOfSchemaRequest) {
            int schemaId = ((Counterparts.ProjectsOfSchemaRequest) message).schemaId;
            log("GetProjects schema " + schemaId);
            GetProjectsResponse response = new GetProjectsResponse();
            for (StandInData.Project p : data.projectsOf(schemaId)) {
                Project project = new Project();
                project.setId(p.id);
                project.setName(p.name);
                project.setProjectState(ProjectState.valueOf(p.state).getMnemonic());
                project.setDeploymentType(DeploymentType.COMPILATION_TYPE_NORMAL);
                response.getProjects().add(project);
            }
            return response;
        }
        if (message instanceof ChangeProjectStateRequest) {
            ChangeProjectStateRequest change = (ChangeProjectStateRequest) message;
            StandInData.Project p = data.projects.get(change.getId());
            if (p == null) {
                log("ChangeProjectState unknown project " + change.getId());
                return error("Unknown project id " + change.getId());
            }
            p.state = change.getState().name();
            log("ChangeProjectState " + data.schemas.get(p.schemaId).name + "\\" + p.name + " -> " + p.state);
            return ok();
        }
        if (message instanceof GetProjectElementHeadersOfTypeRequest) {
            GetProjectElementHeadersOfTypeRequest ofType = (GetProjectElementHeadersOfTypeRequest) message;
            log("GetProjectElementHeadersOfType project " + ofType.getProjectId() + " " + ofType.getType().getName());
            Counterparts.ElementHeadersOfTypeResponse response = new Counterparts.ElementHeadersOfTypeResponse();
            StringBuilder xml = new StringBuilder();
            for (AptitudeProjectElementId id : elementIds(ofType.getProjectId(), ofType.getType().getName())) {
                xml.append(new XMLOutputter().outputString(
                        AptitudeProjectElementIdSerializerDeserializer.serializeToElement(id, true)));
            }
            response.xmlData = xml.toString();
            return response;
        }
        if (message instanceof Counterparts.ElementHeadersRequest) {
            int projectId = ((Counterparts.ElementHeadersRequest) message).projectId;
            log("GetProjectElementHeaders project " + projectId);
            Counterparts.ElementHeadersResponse response = new Counterparts.ElementHeadersResponse();
            response.data = AptitudeProjectElementIdSerializerDeserializer.serializeList(elementIds(projectId, null))
                    .getBytes(StandardCharsets.UTF_8);
            return response;
        }
        if (message instanceof Counterparts.ElementSourceRequest) {
            Counterparts.ElementSourceRequest source = (Counterparts.ElementSourceRequest) message;
            StandInData.Element e = data.element(source.projectId, source.id.getType().getName(), source.id.getName());
            log("GetProjectElementSource " + source.id.getType().getName() + " " + source.id.getName());
            if (e == null) {
                return error("Unknown project element '" + source.id.getName() + "'");
            }
            GetProjectElementSourceResponse response = new GetProjectElementSourceResponse();
            response.setXmlData(e.source);
            response.setComment("revision " + e.revision);
            return response;
        }
        if (message instanceof MayIRedeployProjectElementRequest) {
            MayIRedeployProjectElementRequest may = (MayIRedeployProjectElementRequest) message;
            StandInData.Element e = data.element(may.getProjectId(), may.getId().getType().getName(), may.getId().getName());
            log("MayIRedeployProjectElement " + may.getId().getName() + " -> " + (e != null && e.granted));
            MayIRedeployProjectElementResponse response = new MayIRedeployProjectElementResponse();
            response.setAccessGranted(e != null && e.granted);
            return response;
        }
        if (message instanceof RedeployProjectElementSourceRequest) {
            return redeploy((RedeployProjectElementSourceRequest) message);
        }
        if (message instanceof Counterparts.ProjectConfigRequest) {
            StandInData.Project p = data.projects.get(((Counterparts.ProjectConfigRequest) message).projectId);
            if (p == null) {
                log("GetProjectConfig unknown project");
                return error("Unknown project id " + ((Counterparts.ProjectConfigRequest) message).projectId);
            }
            log("GetProjectConfig " + p.name);
            Counterparts.ProjectConfigResponse response = new Counterparts.ProjectConfigResponse();
            response.projectConfig = p.removed ? "" : p.config;
            response.projectRemoved = p.removed;
            return response;
        }
        if (message instanceof Counterparts.DecryptRequest) {
            Counterparts.DecryptResponse response = new Counterparts.DecryptResponse();
            response.decrypted = decryptor.decrypt(((Counterparts.DecryptRequest) message).encrypted);
            log("DecryptMessage");
            return response;
        }
        return unhandled(message);
    }

    /** Requests of the executor session; each carries the caller's session id and project. */
    protected IMessage handleExecutor(RequestBase request) throws Exception {
        String session = request.getSessionId();
        if (request instanceof IsProjectRegisteredRequest) {
            StandInData.Project project = data.project(request.getProjectFolnerAndName());
            if (project != null && project.removed) {
                log("IsProjectRegistered " + request.getProjectFolnerAndName() + " -> removed");
                return new GeneralErrorResponse("Project has been removed");
            }
            Counterparts.IsProjectRegisteredResponse response = new Counterparts.IsProjectRegisteredResponse();
            response.registered = project != null;
            log("IsProjectRegistered " + request.getProjectFolnerAndName() + " -> " + response.registered);
            return response;
        }
        if (request instanceof BusinessLoginRequest) {
            return businessLogin((BusinessLoginRequest) request);
        }
        if (request instanceof RefreshSecurityContext) {
            SecurityContext context = businessSessions.get(session);
            log("RefreshSecurityContext " + (context == null ? "unknown session" : context.getUserName()));
            return context == null ? new GeneralErrorResponse("Session '" + session + "' is not logged in") : loginResponse(context);
        }
        if (request instanceof BusinessLogoutRequest) {
            log("BusinessLogout " + (businessSessions.remove(session) != null));
            return new GeneralSuccessResponse();
        }
        if (request instanceof Counterparts.StartSharedSession) {
            Counterparts.StartSharedSession start = (Counterparts.StartSharedSession) request;
            boolean known = businessSessions.containsKey(start.masterSessionId);
            log("StartSharedSecuritySession master " + start.masterSessionId + " -> " + known);
            return known ? new GeneralSuccessResponse()
                    : new GeneralErrorResponse("Unknown master session '" + start.masterSessionId + "'");
        }
        if (request instanceof Counterparts.BPCall) {
            return call((Counterparts.BPCall) request);
        }
        if (request instanceof StopSharedSecuritySessionRequest) {
            log("StopSharedSecuritySession");
            return new GeneralSuccessResponse();
        }
        return unhandled(request);
    }

    /** Runs the service the data names; the echo service returns the first input as its output. */
    private IMessage call(Counterparts.BPCall call) {
        String kind = data.services.get(call.serviceName);
        int inputs = (call.left == null ? 0 : 1) + (call.right == null ? 0 : 1);
        log("BPCall " + call.serviceName + " on " + call.getProjectFolnerAndName() + " inputs " + inputs
                + " -> " + (kind == null ? "unknown service" : kind));
        if (!"echo".equals(kind)) {
            return new GeneralErrorResponse("Unknown service '" + call.serviceName + "'");
        }
        Counterparts.BPCallResult result = new Counterparts.BPCallResult();
        result.targetName = call.serviceInputName;
        result.data = call.left;
        result.busSessionId = call.getSessionId();
        return result;
    }

    private IMessage businessLogin(BusinessLoginRequest login) {
        StandInData.BusinessUser user = data.businessUsers.get(login.getUserName());
        LoginErrorReason reason = null;
        if (user == null) {
            reason = LoginErrorReason.UserNotFound;
        } else if (!user.password.equals(login.getUserPassword())) {
            reason = LoginErrorReason.BadPassword;
        } else if (login.getRestrictToGroup() != null && !login.getRestrictToGroup().isEmpty()
                && !Arrays.asList(user.groups).contains(login.getRestrictToGroup())) {
            reason = LoginErrorReason.UserNotInRequestedGroup;
        }
        log("BusinessLogin " + login.getUserName() + " -> " + (reason == null ? "accepted" : reason));
        if (reason != null) {
            BusinessLoginErrorResponse error = new BusinessLoginErrorResponse();
            error.setErrorMessage("Business login refused: " + reason);
            error.setErrorReason(reason);
            return error;
        }
        SecurityContext context = new SecurityContext();
        context.setUserName(user.name);
        context.setGroupRestriction(login.getRestrictToGroup());
        context.setDomainName(login.getDomainName());
        context.setGroups(user.groups);
        context.setRoles(user.roles);
        businessSessions.put(login.getSessionId(), context);
        return loginResponse(context);
    }

    private static BusinessLoginResponse loginResponse(SecurityContext context) {
        BusinessLoginResponse response = new BusinessLoginResponse();
        response.setSecurityContext(context);
        return response;
    }

    private Counterparts.FunctionsListResponse functions() {
        Counterparts.FunctionsListResponse response = new Counterparts.FunctionsListResponse();
        for (StandInData.Function f : data.functions) {
            Counterparts.Function function = new Counterparts.Function();
            function.name = f.name;
            function.description = f.description;
            function.returnType = AttributeType.getFromString(f.returnType).getMnemonic();
            function.category = Integer.parseInt(f.category);
            for (String[] argument : f.arguments) {
                function.argumentTypes.add((int) AttributeType.getFromString(argument[0]).getMnemonic());
                function.argumentNames.add(argument[1]);
            }
            response.functions.add(function);
        }
        return response;
    }

    private List<AptitudeProjectElementId> elementIds(int projectId, String type) {
        List<AptitudeProjectElementId> ids = new ArrayList<>();
        StandInData.Project project = data.projects.get(projectId);
        for (StandInData.Element e : data.elements) {
            if (e.projectId == projectId && (type == null || type.equals(e.type))) {
                AptitudeProjectElementId id = new AptitudeProjectElementId();
                id.setName(e.name);
                id.setType(AptitudeProjectElementType.getTypeByName(e.type));
                id.setSourceProjectId(project.name);
                id.setFolderPath("/" + project.name);
                id.setRevisionInfo(new RevisionInfo(e.revision, "2026-01-01T00:00:00", ""));
                ids.add(id);
            }
        }
        return ids;
    }

    /** Keeps the body of the full metamodel the client sends (the children of ElementBodyWrapper). */
    private IMessage redeploy(RedeployProjectElementSourceRequest request) throws Exception {
        ProjectElementSource source = request.getSource();
        StandInData.Element e = data.element(request.getProjectId(), source.getId().getType().getName(),
                source.getId().getName());
        Counterparts.RedeployResponse response = new Counterparts.RedeployResponse();
        if (e == null) {
            response.errors.add("Unknown project element '" + source.getId().getName() + "'");
        } else if (!e.granted) {
            response.errors.add("Redeploy of '" + e.name + "' is not granted");
        } else {
            Document document = new SAXBuilder(false).build(new StringReader(source.getXmlData()));
            Iterator<?> wrappers = document.getRootElement().getDescendants(new ElementFilter("ElementBodyWrapper"));
            Element wrapper = wrappers.hasNext() ? (Element) wrappers.next() : null;
            if (wrapper == null) {
                response.errors.add("No ElementBodyWrapper in the source of '" + e.name + "'");
            } else {
                e.source = new XMLOutputter().outputString(wrapper.getChildren());
                e.revision++;
                response.revisionId = e.revision;
            }
        }
        log("RedeployProjectElementSource " + source.getId().getName() + " (" + source.getComment() + ")"
                + (response.errors.isEmpty() ? " -> revision " + e.revision : " refused: " + response.errors));
        return response;
    }

    private IMessage login(LoginRequest login, Peer peer) throws Exception {
        String reason = null;
        if ("1".equals(login.getProperties().get("OS_AUTH_REQUESTED"))) {
            String token = login.getProperties().get("OS_AUTH_TOKEN");
            if (token == null || token.isEmpty()) {
                reason = "OS authentication token missing";
            }
        } else {
            StandInData.User user = data.users.get(login.getUserName());
            if (user == null || !sha1Hex(user.name + user.password).equals(login.getPassword())) {
                reason = "Invalid user name or password";
            } else if (!user.group.equals(login.getGroup())) {
                reason = "User is not a member of group '" + login.getGroup() + "'";
            }
        }
        LoginResponse response = new LoginResponse();
        if (reason == null) {
            loggedIn.add(peer);
            response.getProperties().put("CURRENT_SERVER_VERSION_PROPERTY_KEY", SERVER_VERSION);
            log("Login accepted");
        } else {
            response.setDeny((byte) 1);
            response.setDenyReason(reason);
            log("Login refused: " + reason);
        }
        return response;
    }

    protected IMessage unhandled(IMessage message) {
        log("unhandled " + name(message));
        return new GeneralErrorResponse("The stand-in bus server does not handle " + name(message));
    }

    protected static ErrorResponse error(String text) {
        ErrorResponse error = new ErrorResponse();
        error.setError(text);
        error.setErrorCode(1);
        return error;
    }

    protected static OkResponse ok() {
        OkResponse ok = new OkResponse();
        ok.setServerOpertationResponse(CommonServerOperationResponse.OK);
        return ok;
    }

    protected static String name(IMessage message) {
        return message == null ? "null" : message.getClass().getSimpleName();
    }

    protected static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String sha1Hex(String plain) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(plain.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
