/*
 * Stand-in for the bus server (not the real server): its own counterparts of the client's
 * messages that can't be read back (empty or throwing read, no getter or no-argument constructor)
 * or can't be filled or written (empty or throwing write, no setter) on the server side. Each
 * carries the client's @MessageId and mirrors the client's read or write field by field.
 */
package standin.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.protocol.RequestBase;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.AptitudeProjectElementIdWrapper;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectStorageStatus;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.ProjectStorageStatusCode;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

public final class Counterparts {

    private Counterparts() {
    }

    /** All counterparts, for registration in the stand-in's dictionary. */
    public static final List<Class<? extends IMessage>> ALL = List.of(ProjectsOfSchemaRequest.class,
            FunctionsListResponse.class, Function.class, ElementHeadersRequest.class, ElementHeadersResponse.class,
            ElementHeadersOfTypeResponse.class, ElementSourceRequest.class, RedeployResponse.class,
            ProjectConfigRequest.class, ProjectConfigResponse.class, DecryptRequest.class, DecryptResponse.class,
            IsProjectRegisteredResponse.class, LogEvent.class, StartSharedSession.class, BPCall.class, BPCallResult.class);

    /** Base of the counterparts that are only read: writing one is never needed. */
    abstract static class Incoming implements IMessage {
        @Override
        public void write(ISerializer serializer, Date timeout) throws IOException {
            throw new IOException(getClass().getSimpleName() + " is only read by the stand-in");
        }
    }

    /** Base of the counterparts that are only written: reading one is never needed. */
    abstract static class Outgoing implements IMessage {
        @Override
        public void read(IDeserializer deserializer, Date timeout) throws IOException {
            throw new IOException(getClass().getSimpleName() + " is only written by the stand-in");
        }
    }

    /** GetProjectsRequest, whose schema id has no getter. */
    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectsReq")
    public static class ProjectsOfSchemaRequest extends Incoming {
        public int schemaId;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException {
            schemaId = deserializer.readInt(timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgAptitudeServerFunctionsListResponse")
    public static class FunctionsListResponse extends Outgoing {
        public final List<Function> functions = new ArrayList<>();

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(functions.size(), timeout);
            for (Function f : functions) {
                serializer.write(f, timeout);
            }
        }
    }

    /** Written in the order dpe.dictionary.Function reads it. */
    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.Function")
    public static class Function extends Outgoing {
        public String name, description;
        public int returnType, category;
        public boolean assignment;
        public final List<Integer> argumentTypes = new ArrayList<>();
        public final List<String> argumentNames = new ArrayList<>();

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(name, timeout);
            serializer.write(returnType, timeout);
            serializer.write(assignment, timeout);
            serializer.write(category, timeout);
            serializer.write(description, timeout);
            serializer.write(0, timeout);
            serializer.write((long) argumentNames.size(), timeout);
            for (int i = 0; i < argumentNames.size(); i++) {
                serializer.write(argumentTypes.get(i), timeout);
                serializer.write(argumentNames.get(i), timeout);
            }
        }
    }

    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementHeadersReq")
    public static class ElementHeadersRequest extends Incoming {
        public int projectId;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException {
            projectId = deserializer.readInt(timeout);
            deserializer.readBool(timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementHeadersResp")
    public static class ElementHeadersResponse extends Outgoing {
        public byte[] data;
        public boolean projectRemoved;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(data, timeout);
            serializer.write(projectRemoved, timeout);
        }
    }

    @MessageId("executionservermanager::CMsgGetProjectElementHeadersOfTypeResp")
    public static class ElementHeadersOfTypeResponse extends Outgoing {
        public String xmlData;
        public boolean projectRemoved;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(xmlData, timeout);
            serializer.write(projectRemoved, timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectElementSourceReq")
    public static class ElementSourceRequest extends Incoming {
        public int type, projectId;
        public AptitudeProjectElementId id;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
            type = deserializer.readInt(timeout);
            projectId = deserializer.readInt(timeout);
            id = ((AptitudeProjectElementIdWrapper) deserializer.readMessage(timeout)).getId();
            deserializer.readInt(timeout);
        }
    }

    /** Errors as SymmetricErrorForCommunication.read takes them, no warnings, no storage status. */
    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgRedeployProjectElementResp")
    public static class RedeployResponse extends Outgoing {
        public final List<String> errors = new ArrayList<>();
        public int revisionId;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(errors.size(), timeout);
            for (String error : errors) {
                serializer.write(1, timeout);
                serializer.write(1, timeout);
                serializer.write(error, timeout);
                serializer.write(false, timeout);
                serializer.write(false, timeout);
            }
            serializer.write(0, timeout);
            serializer.write(revisionId, timeout);
            ProjectStorageStatus status = new ProjectStorageStatus();
            status.setCode(errors.isEmpty() ? ProjectStorageStatusCode.STATUS_OK : ProjectStorageStatusCode.ERR_UNEXPECTED_EXCEPTION);
            serializer.write(status, timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectConfigReq")
    public static class ProjectConfigRequest extends Incoming {
        public int projectId;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException {
            projectId = deserializer.readInt(timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectConfigResp")
    public static class ProjectConfigResponse extends Outgoing {
        public String projectConfig;
        public boolean projectRemoved;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(projectConfig, timeout);
            serializer.write(projectRemoved, timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgDecryptMessageReq")
    public static class DecryptRequest extends Incoming {
        public String encrypted;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException {
            encrypted = deserializer.readString(timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.CMsgDecryptMessageResp")
    public static class DecryptResponse extends Outgoing {
        public String decrypted;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(decrypted, timeout);
        }
    }

    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.IsProjectRegisteredResponse")
    public static class IsProjectRegisteredResponse extends Outgoing {
        public boolean registered;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(registered, timeout);
        }
    }

    /** LogEventRequest, which has no no-argument constructor and no getters. */
    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.LogEventRequest")
    public static class LogEvent extends Incoming {
        public String message;
        public int source, priority, level;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException {
            message = deserializer.readString(timeout);
            source = deserializer.readInt(timeout);
            priority = deserializer.readInt(timeout);
            level = deserializer.readInt(timeout);
        }
    }

    /** StartSharedSecuritySessionRequest, which has no no-argument constructor and no getters. */
    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.StartSharedSecuritySessionRequest")
    public static class StartSharedSession extends RequestBase {
        public String masterSessionId, masterProjectAndFolderName;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
            super.read(deserializer, timeout);
            masterSessionId = deserializer.readString(timeout);
            masterProjectAndFolderName = deserializer.readString(timeout);
        }
    }

    /** BPCallRequest, which the client only writes; its data objects are kept as the raw stored bytes. */
    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BPCallRequest")
    public static class BPCall extends RequestBase {
        public String serviceName, serviceProject, serviceInputName, culture;
        public int serviceType, callType;
        public byte[] left, right;

        @Override
        public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
            super.read(deserializer, timeout);
            serviceName = deserializer.readString(timeout);
            serviceProject = deserializer.readString(timeout);
            serviceType = deserializer.readInt(timeout);
            serviceInputName = deserializer.readString(timeout);
            deserializer.readString(timeout);
            left = deserializer.readBool(timeout) ? deserializer.readByteArray(timeout) : null;
            right = deserializer.readBool(timeout) ? deserializer.readByteArray(timeout) : null;
            callType = deserializer.readInt(timeout);
            deserializer.readString(timeout);
            deserializer.readInt(timeout);
            culture = deserializer.readString(timeout);
            deserializer.readInt(timeout);
            deserializer.readInt(timeout);
        }
    }

    /** BPCallResponse, which the client only reads: one target with its data object, the bus session id, no extras. */
    @MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BPCallResponse")
    public static class BPCallResult extends Outgoing {
        public String targetName, busSessionId;
        public byte[] data;

        @Override
        public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
            serializer.write(1, timeout);
            serializer.write(targetName, timeout);
            serializer.write(data != null, timeout);
            if (data != null) {
                serializer.write(data, timeout);
            }
            serializer.write(busSessionId, timeout);
            serializer.write(0, timeout);
        }
    }
}
