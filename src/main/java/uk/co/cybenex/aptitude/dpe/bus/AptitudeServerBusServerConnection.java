/*
 * Acts as a client for an Aptitude Server reached over a message bus, through a SerializingClient
 * and a Peer. Each public operation builds a request and wraps it in a header that carries the
 * session id, server name and IP address. It sends the request through transmitWrapped, which
 * turns error replies and transport failures into BusException, then checks that the reply has the
 * expected type. Login and logout set the shared connected flag. Project operations first resolve
 * the project id through preCheckProjectId, which may list every project on the server.
 * decryptMessage signs the text as PKCS#7, lets the server answer with CMS enveloped data, and
 * decrypts that reply locally with the caller's private key.
 */
package uk.co.cybenex.aptitude.dpe.bus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uk.co.cybenex.aptitude.bus.BusServerConnection;
import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.network.SubsystemNotFoundException;
import uk.co.cybenex.aptitude.bus.protocol.GeneralErrorResponse;
import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolDictionary;
import uk.co.cybenex.aptitude.bus.subsystems.SerializingClient;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.AptitudeProjectElementIdSerializerDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.IXMLMetamodelDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.IXMLMetamodelSerializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.XmlSerializableFactory;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.XmlSerializationException;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerFunctionsListRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerFunctionsListResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerGeneralErrorResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerWrappedRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.WrappedRequestType;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ChangeProjectStateRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.DecryptMessageRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.DecryptMessageResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ErrorResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectConfigRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectConfigResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementHeadersOfTypeRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementHeadersOfTypeResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementHeadersRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementHeadersResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementSourceRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectElementSourceResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectsRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetProjectsResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetSchemasRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.GetSchemasResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.LoginRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.LoginResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.LogoutRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.MayIRedeployProjectElementRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.MayIRedeployProjectElementResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.OkResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectElementRequestType;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectElementSource;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectState;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.RedeployProjectElementSourceRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.RedeployProjectElementSourceResponse;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Project;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Schema;
import uk.co.cybenex.aptitude.dpe.bus.protocol.reflectionutil.DPEHandlers;
import uk.co.cybenex.aptitude.dpe.bus.security.SecurityOSAuthTokenProvider;
import uk.co.cybenex.aptitude.dpe.dictionary.Function;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;
import uk.co.cybenex.aptitude.serialization.IMessage;

/**
 * This class organize comunication through bus with Aptitude Server
 * 
 */
public class AptitudeServerBusServerConnection extends BusServerConnection implements IBusServerConnection {


	/**
	 * Armour lines put around the Base64 body of each signed message sent out, and cut away from
	 * an enveloped reply that starts with PKCS7_Start.
	 */
	public static String PKCS7_Start  = "-----BEGIN PKCS7-----";
	public static String PKCS7_Finish = "-----END PKCS7-----";
	
	/** The string key of the current server protocol version */
	private static final String SERVER_PROTOCOL_VERSION = "CURRENT_SERVER_VERSION_PROPERTY_KEY";
	/** The name of the Aptitude Server connected to */
	private String aptitudeServerName;
	/** Will be true if the connection has been logged in successfully */
	private boolean connected = false;
	/** The session Id sent in the header of each request */
	private String sessionId;
	/**
	 * Client address copied into every request header by prepareHeader, next to the session id and
	 * server name.
	 */
	private String ipAddress;
		
	/**
	 * Creates a new instance of this type
	 * 
	 * @param client
	 *            The client used to transmit the object through the bus
	 * @param busServer
	 *            The bus server to comunicate with
	 * @param aptitudeServerName 
	 * 			  Aptitude Server name         
	 * @param timeout
	 *            The time in miliseconds after which the transmit operation
	 *            times out
	 */
	public AptitudeServerBusServerConnection(SerializingClient client, Peer busServer, String sessionId, String ipAddress, String aptitudeServerName, long timeout) {
		// The parent stores the client, peer and timeout that transmit reads back through
		// getClient, getBusServer and getTimeoutAsDate.
		super(client, busServer, timeout);
		// Every construction registers the DPE handlers again. Locking on the class object keeps
		// two connections built at once from registering into ProtocolDictionary at the same time.
		synchronized (AptitudeServerBusServerConnection.class) {
			ProtocolDictionary.registerSerializableHandlers(new DPEHandlers());
		}
		// These three values are kept as given and sent unchanged in every request header; nothing
		// here checks them for null.
		this.sessionId =  sessionId;
		this.ipAddress = ipAddress;
		this.aptitudeServerName = aptitudeServerName;
	}
	
	/**
	 * Gets the name of the connected Aptitude Server
	 * 
	 * @return The name of the connected Aptitude Server
	 */
	@Override
	public String getAptitudeServerName() {
		return aptitudeServerName;
	}
	
	/**
	 * Gets the session id used by this connection
	 * 
	 * @return The session id used by this connection
	 */
	@Override
	public String getSessionId() {
		return sessionId;
	}

	/* (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.bus.BusServerConnection#transmit
	 */
	@Override
	protected IMessage transmit(IMessage request) throws IOException, TimeoutException, ClassNotFoundException, SubsystemNotFoundException {
		// The timeout given in the constructor becomes a deadline Date, and the client waits for a
		// reply from the bus server until then.
		return getClient().transmit(request, getBusServer(), getTimeoutAsDate());
	}	
	
	
	/**
	 * Transmits the request and converts error responses and transport
	 * failures into a BusException.
	 */
	private IMessage transmitWrapped(IMessage request) throws BusException {
		try {
			// Every server call in this class passes through here, so callers only have to check
			// whether the reply has the expected type.
			IMessage response = transmit(request);
			// A null reply is treated as an error rather than handed back to callers that would
			// test it with instanceof.
			if (response == null) {
				throw new BusException("Bus Server responed with unknown message.");
			}
			
			/* Convert to Bus Exception */
			if (response instanceof AptitudeServerGeneralErrorResponse) {
				throw new BusException(((AptitudeServerGeneralErrorResponse) response).getErrorMessage());
			}
			if (response instanceof GeneralErrorResponse) {
				throw new BusException(((GeneralErrorResponse) response).getErrorMessage());
			}
			if (response instanceof ErrorResponse) {
				throw new BusException(((ErrorResponse) response).getError());
			}
			return response;
		} catch (IOException e) {
			throw new BusException(e);
		} catch (TimeoutException e) {
			throw new BusException(e);
		} catch (ClassNotFoundException e) {
			throw new BusException(e);
		} catch (SubsystemNotFoundException e) {
			throw new BusException(e);
		}
	}
	
	/**
	 * Wraps the message in a request carrying the session header.
	 */
	@SuppressWarnings("unchecked")
	private AptitudeServerWrappedRequest<? extends IMessage> prepareWrappedRequestHeader(IMessage message) {
		// The message is stored as a plain IMessage; callers cast the wrapper back to the type of
		// the message they passed in.
		AptitudeServerWrappedRequest<IMessage> wrapped = new AptitudeServerWrappedRequest<IMessage>(); 
		prepareHeader(wrapped);
		wrapped.setMessage(message);
		return wrapped;
	}
	
	/**
	 * Fills in the session id, server name and ip address of the request.
	 */
	private IMessage prepareHeader(AptitudeServerRequest request) {
		// Every wrapped request, and the functions-list request, gets the same three header fields
		// from this connection.
		request.setSessionId(getSessionId());
		request.setServerName(getAptitudeServerName());
		request.setIpAddress(ipAddress);
		return request;
	}
	
	/**
	 * Logs in with the given credentials.
	 * 
	 * @return The protocol version reported by the server
	 */
	public int login(String user, String group, String passwd) throws BusException {
		// The user name, password and group travel inside the wrapped LoginRequest; the session
		// header is filled in before the message is set.
		AptitudeServerWrappedRequest<LoginRequest> request = (AptitudeServerWrappedRequest<LoginRequest>)prepareWrappedRequestHeader(new LoginRequest());
		request.getMessage().setUserName(user);
		request.getMessage().setPassword(passwd);
		request.getMessage().setGroup(group);
		IMessage msg = transmitWrapped(request);
		
		if (msg instanceof LoginResponse) {
			LoginResponse response = (LoginResponse) msg;
			// A LoginResponse that reports failure is turned into a BusException carrying the
			// server's deny reason, and connected stays as it was.
			if (!response.wasSuccessful()) {
                throw new BusException(response.getDenyReason());
            }
			// connected is set before the version is parsed, and is reset in the catch block if
			// parsing fails. For example, the property "3" returns 3 with connected true, while a
			// missing or non-numeric property leaves connected false.
			connected = true;
			try {
				return Integer.parseInt(response.getProperties().get(SERVER_PROTOCOL_VERSION));
			} catch (Exception e) {
				connected = false;
				throw new BusException("Unable to parse version of protocol. Comunication will be terminated.");
			}
		} 
		// Any reply that is not a LoginResponse and not an error reply ends here.
		throw new BusException("Unknown problem");
	}
	
	/**
	 * Logs in using an operating system authentication token.
	 * 
	 * @return The protocol version reported by the server
	 */
	public int loginByOSAuth(String group) throws BusException {
		// Sends no user name or password. The login relies on a request flag of "1" together with
		// the token from SecurityOSAuthTokenProvider, plus the group.
		AptitudeServerWrappedRequest<LoginRequest> request = (AptitudeServerWrappedRequest<LoginRequest>)prepareWrappedRequestHeader(new LoginRequest());
		request.getMessage().setGroup(group);
		request.getMessage().getProperties().put(SecurityOSAuthTokenProvider.OS_AUTH_REQUESTED, "1");
		request.getMessage().getProperties().put(SecurityOSAuthTokenProvider.OS_AUTH_TOKEN, SecurityOSAuthTokenProvider.getToken());
		IMessage msg = transmitWrapped(request);
		
		if (msg instanceof LoginResponse) {
			LoginResponse response = (LoginResponse) msg;
			if (!response.wasSuccessful()) {
                throw new BusException(response.getDenyReason());
            }
			// Same outcome rules as login: a refused login throws the deny reason, and a protocol
			// version that cannot be parsed clears connected again.
			connected = true;
			try {
				return Integer.parseInt(response.getProperties().get(SERVER_PROTOCOL_VERSION));
			} catch (Exception e) {
				connected = false;
				throw new BusException("Unable to parse version of protocol. Comunication will be terminated.");
			}
		} 
		throw new BusException("Unknown problem");
	}	
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#disconnect()
	 */
	@Override
	public void disconnect() throws BusException {
		AptitudeServerWrappedRequest<LogoutRequest> request = (AptitudeServerWrappedRequest<LogoutRequest>)prepareWrappedRequestHeader(new LogoutRequest());
		// The wrapper is marked as LOGOUT; the other requests keep whatever type the wrapper has
		// by default.
		request.setType(WrappedRequestType.LOGOUT);
		IMessage msg = transmitWrapped(request);
		// Only an OkResponse clears connected. An error reply or a transport failure throws from
		// transmitWrapped first and leaves connected as it was.
		if (msg instanceof OkResponse) {
			connected = false;
			return;
		}
		throw new BusException("Unknown problem, server response not recognized");
	}
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#getProjectsList()
	 */
	@Override
	public List<AptitudeServerProjectId> getProjectsList() throws BusException {
		// Listing takes one schemas request plus one projects request per schema, so a server with
		// 4 schemas costs 5 round trips.
		AptitudeServerWrappedRequest<GetSchemasRequest> request = (AptitudeServerWrappedRequest<GetSchemasRequest>)prepareWrappedRequestHeader(new GetSchemasRequest());
		IMessage msg = transmitWrapped(request);
		
		if (msg instanceof GetSchemasResponse) {
			List<AptitudeServerProjectId> list = new ArrayList<AptitudeServerProjectId>();
			GetSchemasResponse response = (GetSchemasResponse) msg;
			// An empty schema list returns an empty list without further requests.
			for (Schema schema : response.getSchemas()) {
				AptitudeServerWrappedRequest<GetProjectsRequest> projectsRequest = 
					(AptitudeServerWrappedRequest<GetProjectsRequest>) prepareWrappedRequestHeader(new GetProjectsRequest());
				projectsRequest.getMessage().setSchema(schema);
				msg = transmitWrapped(projectsRequest);
				if (msg instanceof GetProjectsResponse) {
					GetProjectsResponse projectsResponse = (GetProjectsResponse)msg;
					for (Project project : projectsResponse.getProjects()) {
						// Each id takes its folder id and name from the schema and its project id
						// and name from the project, so the same project name can appear in
						// different folders.
						AptitudeServerProjectId id = new AptitudeServerProjectId();
						id.setFolderId(schema.getId());
						id.setFolderName(schema.getName());
						id.setProjectId(project.getId());
						id.setProjectName(project.getName());
						list.add(id);
					}
				} else {
					// One bad reply for any schema aborts the whole listing, and the projects
					// gathered so far are dropped.
					throw new BusException("getProjects: Unknown server response");					
				}
			}
			return list;
		}
		throw new BusException("Unknown problem");
	}
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#startProject(uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId)
	 */
	@Override
	public void startProject(AptitudeServerProjectId projectId) throws BusException {
		// This may rewrite projectId in place if it holds only names, so the numeric id below
		// comes from the server.
		preCheckProjectId(projectId);
		
		AptitudeServerWrappedRequest<ChangeProjectStateRequest> request = (AptitudeServerWrappedRequest<ChangeProjectStateRequest>)prepareWrappedRequestHeader(new ChangeProjectStateRequest());
		
		// The request states both the target state and the expected current state, Stopped to
		// Running, and asks that processing not be interrupted.
		request.getMessage().setState(ProjectState.Running);
		request.getMessage().setPreviousState(ProjectState.Stopped);
		request.getMessage().setId(projectId.getProjectId());
		request.getMessage().setInterruptProcessing(false);
		
		IMessage msg = transmitWrapped(request);
		if (msg instanceof OkResponse) {
			return;	
		}
		throw new BusException("Unknown response from the server");
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#stopProject(uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId)
	 */
	@Override
	public void stopProject(AptitudeServerProjectId projectId) throws BusException {
		preCheckProjectId(projectId);
		
		AptitudeServerWrappedRequest<ChangeProjectStateRequest> request = (AptitudeServerWrappedRequest<ChangeProjectStateRequest>)prepareWrappedRequestHeader(new ChangeProjectStateRequest());
		
		// The reverse of startProject: it moves the project from Running to Stopped and leaves the
		// interrupt flag unset.
		request.getMessage().setState(ProjectState.Stopped);
		request.getMessage().setPreviousState(ProjectState.Running);
		request.getMessage().setId(projectId.getProjectId());
		
		IMessage msg = transmitWrapped(request);
		if (msg instanceof OkResponse) {
			return;	
		}
		throw new BusException("Could not stop project.");
		
	}

	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#getAvailableFunctions()
	 */
	@Override
	public List<Function> getAvailableFunctions() throws BusException {
		// This request is not put in a wrapper. The header fields are set on it directly because
		// it is itself an AptitudeServerRequest.
		IMessage request = prepareHeader(new AptitudeServerFunctionsListRequest());
		IMessage msg = transmitWrapped(request);
		if (msg instanceof AptitudeServerFunctionsListResponse) {
			AptitudeServerFunctionsListResponse response = (AptitudeServerFunctionsListResponse) msg;
			return response.getFunctions(); 
		}
		throw new BusException("Uknown problem");
	}
	
	/**
	 * Checks weather the current user (user in current session) has permissions
	 * to redeploy the specified project element to Aptitude Server.
	 * @param id
	 * @return
	 * @throws BusException
	 */
	private boolean checkPermission(AptitudeProjectElementId id) throws BusException {
		AptitudeServerWrappedRequest<MayIRedeployProjectElementRequest> request = 
			(AptitudeServerWrappedRequest<MayIRedeployProjectElementRequest>)prepareWrappedRequestHeader(new MayIRedeployProjectElementRequest());
		// The request carries both the numeric project id and the full element id.
		request.getMessage().setProjectId(id.getProjectId().getProjectId());
		request.getMessage().setId(id);						
		IMessage msg = transmitWrapped(request);
		if (msg instanceof MayIRedeployProjectElementResponse) {
			// The access flag from the server is returned as is; a reply of any other type throws
			// instead of returning false.
			return ((MayIRedeployProjectElementResponse) msg).isAccessGranted();
		}
		throw new BusException("Could not fetch project element '"+id.getName()+"' current user permission.");
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#getProjectElement(uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId)
	 */
	@Override
	public AptitudeProjectElement getProjectElement(AptitudeProjectElementId projectElementId) throws BusException {
		preCheckProjectId(projectElementId.getProjectId());
		// Each public call starts with a new, empty cache, so elements and their dependencies are
		// fetched again on every call and never shared between calls.
		Map<AptitudeProjectElementId, AptitudeProjectElement> cache = new HashMap<AptitudeProjectElementId, AptitudeProjectElement>();
		return getProjectElement(projectElementId, cache);
	}

	/**
	 * General version of the getProjectElement by id
	 * 
	 * @param projectElementId
	 * @return
	 * @throws BusException
	 */
	private AptitudeProjectElement getProjectElement(AptitudeProjectElementId projectElementId, Map<AptitudeProjectElementId, AptitudeProjectElement> cache) 
			throws BusException {		
		/* Retrieve the source from the Aptitude Server */
		String xmlData = getProjectElementSource(projectElementId);
		/* Check weather the currently logged in user has permission to change this element, if its transformation */		
		boolean accessGranted = AptitudeProjectElementType.HIERARCHY_TRANSFORMATION.equals(projectElementId.getType()) ? checkPermission(projectElementId) : false;  
		
		// Fetches the root source and, only for HIERARCHY_TRANSFORMATION elements, asks the server
		// for redeploy permission; any other type is always returned read-only. The root is
		// deserialized, then dependencies are resolved level by level, and the deserializer is
		// given the full list of dependencies at the end.
		IXMLMetamodelDeserializer<? extends AptitudeProjectElement> deserializer = null;
		AptitudeProjectElement projectElement = null;
		
		try {
			deserializer = XmlSerializableFactory.getDeserializer(projectElementId.getType());
			/* Create the project element by parsing XML source */
			projectElement = deserializer.deserialize(xmlData, projectElementId);
			projectElement.setId(projectElementId);
			projectElement.setReadOnly(!accessGranted);
			// The root goes into the cache before the dependencies are walked, so a dependency
			// that points back to the root is not fetched again.
			cache.put(projectElementId, projectElement);
			
			/* Resolve dependencies */
			List<AptitudeProjectElement> dependencies = new ArrayList<AptitudeProjectElement>(deserializer.getDependsOn());
			List<AptitudeProjectElement> allDependencies = new ArrayList<AptitudeProjectElement>(dependencies);
			
			// Each pass handles one level of dependencies. If the root depends on A and A depends
			// on B, the first pass fills A and finds B, the second fills B, and the loop ends when
			// a pass finds nothing new.
			while (dependencies != null && !dependencies.isEmpty()) {
				List<AptitudeProjectElement> newDependencies = new ArrayList<AptitudeProjectElement>();
				for (AptitudeProjectElement dep : dependencies) {
					// Each dependency gets the root's project before the cache lookup, so both the
					// lookup and the source fetch use that project.
					dep.getId().setProjectId(projectElementId.getProjectId());
					// An id already in the cache is skipped. This stops repeated fetches and ends
					// the loop when dependencies form a cycle.
					if (!cache.containsKey(dep.getId())) {
						IXMLMetamodelDeserializer depDeserializer = XmlSerializableFactory.getDeserializer(dep.getId().getType());
						// Fills the dependency object that already exists with its own fetched
						// source, instead of creating a new one. Its own dependencies become the
						// next level.
						depDeserializer.deserialize(dep, getProjectElementSource(dep.getId()));
						newDependencies.addAll(depDeserializer.getDependsOn());
						cache.put(dep.getId(), dep);
					}
				}
				dependencies.clear();
				dependencies.addAll(newDependencies);
				// allDependencies collects every level in the order found, and
				// finishDeserialization receives all of them.
				allDependencies.addAll(newDependencies);
			}
			
			deserializer.finishDeserialization(allDependencies);			
			
			return projectElement;
		} catch (XmlSerializationException e) {
			throw new BusException("Unable to parse Aptitude Server response", e);
		}
	}
			
	/**
	 * Retrieves the XML source of the project element from the Aptitude Server.
	 */
	private String getProjectElementSource(AptitudeProjectElementId projectElementId) throws BusException {
		AptitudeServerWrappedRequest<GetProjectElementSourceRequest> request = (AptitudeServerWrappedRequest<GetProjectElementSourceRequest>)prepareWrappedRequestHeader(new GetProjectElementSourceRequest()); 
		
		// A procedure is fetched as its element header only; every other type is fetched as full
		// source without the outer header.
		if (projectElementId.getType() == AptitudeProjectElementType.PROCEDURE) {
			request.getMessage().setType(ProjectElementRequestType.ELEM_HEADER_ONLY);
		} else {
			request.getMessage().setType(ProjectElementRequestType.FULL_SOURCE_WITHOUT_OUTER_HEADER);
		}
		
		request.getMessage().setId(projectElementId);
		
		IMessage msg = transmitWrapped(request);
		// The reply's XML is returned as it stands; the caller parses it for the element type.
		if (msg instanceof GetProjectElementSourceResponse) {
			GetProjectElementSourceResponse response = (GetProjectElementSourceResponse) msg;
			return response.getXmlData();						
		}
		throw new BusException("Unknown problem.");
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#getProjectElements(uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId, uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType)
	 */
	@Override
	public List<AptitudeProjectElementId> getProjectElements(AptitudeServerProjectId projectId, AptitudeProjectElementType type) throws BusException {
		// The project is resolved first, so the id set on each returned element below holds a
		// numeric project id.
		preCheckProjectId(projectId);
		
		AptitudeServerWrappedRequest<GetProjectElementHeadersOfTypeRequest> request = 
				(AptitudeServerWrappedRequest<GetProjectElementHeadersOfTypeRequest>)prepareWrappedRequestHeader(new GetProjectElementHeadersOfTypeRequest());
		 
		request.getMessage().setProjectId(projectId.getProjectId());
		request.getMessage().setType(type);
		
		IMessage msg = transmitWrapped(request);
		if (msg instanceof GetProjectElementHeadersOfTypeResponse) {
			GetProjectElementHeadersOfTypeResponse response = (GetProjectElementHeadersOfTypeResponse)msg;
			try {
				// The server answers with XML that is parsed into ids here, and each id then gets
				// the project passed in as its owner.
				List<AptitudeProjectElementId> list = AptitudeProjectElementIdSerializerDeserializer.deserializeList(response.getXmlData()); 
				for (AptitudeProjectElementId id : list) {
					id.setProjectId(projectId);
				}
				return list;
			} catch (XmlSerializationException e) {
				throw new BusException("Unknown XML id list response format", e);
			}
		}
		
		throw new BusException("Unknown problem");
	}
	
	/**
	 * Gets the ids of all elements of the given project.
	 */
	public List<AptitudeProjectElementId> getAllProjectElements(AptitudeServerProjectId projectId) throws BusException {
		preCheckProjectId(projectId);
		
		AptitudeServerWrappedRequest<GetProjectElementHeadersRequest> request = 
				(AptitudeServerWrappedRequest<GetProjectElementHeadersRequest>)prepareWrappedRequestHeader(new GetProjectElementHeadersRequest(projectId));
		
		IMessage msg = transmitWrapped(request);		
		if (msg instanceof GetProjectElementHeadersResponse) {
			GetProjectElementHeadersResponse response = (GetProjectElementHeadersResponse) msg;
			try {
				// Unlike getProjectElements, this reply is raw bytes. They are decoded as UTF-8
				// and parsed in the full-XML format.
				return AptitudeProjectElementIdSerializerDeserializer.deserializeListFromFullXml(new String(response.getData(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new BusException(e);
			} catch (XmlSerializationException e) {
				throw new BusException(e);
			}
		}
		throw new BusException("Unknown problem");
	}	
	

	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#setProjectElement(uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement, java.lang.String)
	 */
	@Override
	public void setProjectElement(AptitudeProjectElement projectElement, String comment) throws BusException {
		// An element marked read-only is refused before any server call. By getProjectElement's
		// rules, only transformations with granted access can get past this check.
		if (projectElement.isReadOnly()) {
			throw new BusException("Cannot redeploy read-only project element. ");
		}
		
		preCheckProjectId(projectElement.getId().getProjectId());
		AptitudeServerWrappedRequest<RedeployProjectElementSourceRequest> request = 
				(AptitudeServerWrappedRequest<RedeployProjectElementSourceRequest>)prepareWrappedRequestHeader(new RedeployProjectElementSourceRequest());
		
		// The request carries the numeric project id, while the source carries the full element
		// id, the comment and the XML.
		request.getMessage().setProjectId(projectElement.getId().getProjectId().getProjectId());
		
		ProjectElementSource source = new ProjectElementSource(); 
		source.setId(projectElement.getId());
		source.setComment(comment);
		request.getMessage().setSource(source);
				
		IXMLMetamodelSerializer<AptitudeProjectElement> serializer = null; 
		try {
			// The serializer is chosen by element type and writes the full metamodel form, which
			// becomes the source's XML body.
			serializer = (IXMLMetamodelSerializer<AptitudeProjectElement>) XmlSerializableFactory.getSeserializer(projectElement.getId().getType());
			source.setXmlData(serializer.serializeToFullMetamodel(projectElement));
		} catch (XmlSerializationException e) {
			throw new BusException(e);
		}
		
		IMessage msg = transmitWrapped(request);
		
		if (msg instanceof RedeployProjectElementSourceResponse) {
			RedeployProjectElementSourceResponse response = (RedeployProjectElementSourceResponse) msg;
			// A redeploy reply can report errors without being an error reply. Any listed error
			// throws with the combined description.
			if (!response.getErrors().isEmpty()) {
				throw new BusException(response.getErrorsDescription());
			}
			
			return;
		}
		throw new BusException("Unknown problem");
	}
	
	/**
	 * Checks weather the Project Id is properly initialized.
	 * @param projectId
	 * @throws BusException
	 */
	private void preCheckProjectId(AptitudeServerProjectId projectId) throws BusException {
		// A null id is refused at once instead of being resolved.
		if (projectId == null) {
			throw new BusException("The project identifier cannot be null, one must explicitly specify the Aptitude Project");
		}
		
		// An id without a numeric project id is looked up by comparing it with every id on the
		// server, which costs a full project listing.
		if (projectId.getProjectId() == AptitudeServerProjectId.NOT_A_ID) {
			List<AptitudeServerProjectId> ids = getProjectsList();
			for (AptitudeServerProjectId serverId : ids) {
				if (projectId.equals(serverId)) {
					// The caller's object is updated with the server's folder and project ids, so
					// later calls with the same object skip the lookup.
					projectId.setFolderId(serverId.getFolderId());
					projectId.setProjectId(serverId.getProjectId());
					return;
				}
			}
			// If no listed project equals the given id, the lookup fails.
			throw new BusException("The Project you specified is not deployed in Aptitude Server.");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return connected;
	}
			
	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#getProjectConfig(uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId)
	 */
	@Override
	public String getProjectConfig(AptitudeServerProjectId projectId) throws BusException {
		// The project is resolved first, then its configuration is fetched as a string.
		preCheckProjectId(projectId);
		AptitudeServerWrappedRequest<GetProjectConfigRequest> request = 
			(AptitudeServerWrappedRequest<GetProjectConfigRequest>) prepareWrappedRequestHeader(new GetProjectConfigRequest(projectId));
		IMessage msg = transmitWrapped(request);
		if (msg instanceof GetProjectConfigResponse) {
			GetProjectConfigResponse config = (GetProjectConfigResponse) msg;
			// A reply that says the project was removed becomes an error instead of returning a
			// configuration.
			if (config.isProjectRemoved()) {
				throw new BusException("Project has been removed");
			}
			return config.getProjectConfig(); 
		}
		throw new BusException("Unknown error.");
	}

	/*
	 * (non-Javadoc)
	 * @see uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection#decryptMessage(java.lang.String, java.security.cert.X509Certificate, java.security.PrivateKey)
	 */
	@Override
	public String decryptMessage(String message, X509Certificate cert, PrivateKey key) throws BusException {
		// Both the certificate and the private key must be present. Otherwise nothing is sent and
		// the final BusException is thrown.
		if (cert != null && key != null) {
			// The CMS calls below name the "BC" provider.
			if (Security.getProvider("BC") == null) {
				// The provider is registered only if no "BC" provider is installed yet, so
				// repeated calls add it at most once.
				Security.addProvider(new BouncyCastleProvider());
			}
			// The plain text is signed locally and sent. The server's reply, although read through
			// getDecrypted, is decrypted again below with the same private key.
			String wrappedMessage = CreateEncodedPKCS7SignedMessage(message, cert, key);
			AptitudeServerWrappedRequest<DecryptMessageRequest> request = 
				(AptitudeServerWrappedRequest<DecryptMessageRequest>) prepareWrappedRequestHeader(new DecryptMessageRequest(wrappedMessage));
			IMessage msg = transmitWrapped(request);
			if (msg instanceof DecryptMessageResponse) {
				try {
					String encryptedMessage = ((DecryptMessageResponse) msg).getDecrypted();
					return DecryptEncodedPKCS7Message(encryptedMessage, key );
				} catch (Exception e) {
					throw new BusException("Unable to decrypt", e);
				}
			}
			throw new BusException("Unknown error");			
		}
		throw new BusException("X509 certificate and Private key are required");
	}
	
	/**
	 * Builds a PKCS#7 signed message that holds the text itself and the signer certificate, then
	 * wraps its Base64 form in the armour lines.
	 */
	@SuppressWarnings("unchecked")
	private String CreateEncodedPKCS7SignedMessage(String message, X509Certificate cert, PrivateKey key) throws BusException {
		try {
		    // The collection store holds only the signer certificate, which is put into the signed
		    // message so the receiver can check the signature.
		    CertStore certsAndCRLs = CertStore.getInstance("Collection",   new CollectionCertStoreParameters(Arrays.asList(new X509Certificate[]{cert})), "BC"); 
		    
		    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		    // There is one signer: the given key and certificate, with a SHA-1 digest.
		    gen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_SHA1); 
		    gen.addCertificatesAndCRLs(certsAndCRLs);

		    // The text is turned into bytes with the platform's default charset before signing.
		    CMSProcessable data = new CMSProcessableByteArray(message.getBytes());
		    // The true flag puts the content inside the signed structure instead of leaving it
		    // detached.
		    CMSSignedData signed = gen.generate(data, true, "BC");
		    signed = new CMSSignedData(data, signed.getEncoded());

		    // The MIME encoder breaks the Base64 text into lines of at most 76 characters, which
		    // then sit between the start and end armour lines.
		    String base64msg = Base64.getMimeEncoder().encodeToString(signed.getEncoded());
		    
		    return PKCS7_Start+"\n"+base64msg+"\n"+PKCS7_Finish;
		} catch (Exception e) {
			// Any failure becomes a BusException that keeps only the message text, not the cause.
			throw new BusException(e.getMessage());
		}
	}	
	/**
	 * Reads CMS enveloped data, armoured or bare Base64, and decrypts it for the first recipient
	 * with the given key.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private static String DecryptEncodedPKCS7Message(String message, PrivateKey key) throws Exception {
		if (message.startsWith(PKCS7_Start)) {
			// Keeps only the text between the two armour lines. If the end line is missing,
			// indexOf returns -1 and substring throws, which decryptMessage reports as "Unable to
			// decrypt".
			message = message.substring(PKCS7_Start.length(), message.indexOf(PKCS7_Finish));
		} 
		
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped or armour-trimmed text decodes correctly.
		byte[] encodedData = Base64.getMimeDecoder().decode(message);
		CMSEnvelopedData decodedEnvelopeData = new CMSEnvelopedData(encodedData);
		
		// Only the first recipient is tried. If the envelope lists several, the key must match
		// that one.
		RecipientInformation recipient = (RecipientInformation) decodedEnvelopeData.getRecipientInfos().getRecipients().toArray()[0];
		byte[] decodedData = recipient.getContent(key, "BC");
		
		// The decrypted bytes are read as UTF-8.
		return new String(decodedData, "UTF8");
	}	
}
