/*
 * Checks serialization round trips in memory. A wrapped login request written inside a
 * SerializableMessage is read back through its header and the registered DPE handlers with its
 * fields intact. A Project written without a deployment type reads back with the normal type.
 */
package uk.co.cybenex.aptitude.bus.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.cybenex.aptitude.bus.io.MemoryStreamReader;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.network.Header;
import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolDictionary;
import uk.co.cybenex.aptitude.dpe.bus.protocol.AptitudeServerWrappedRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.WrappedRequestType;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.LoginRequest;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.DeploymentType;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Project;
import uk.co.cybenex.aptitude.dpe.bus.protocol.reflectionutil.DPEHandlers;

/**
 * A message written as the client sends it is read back by its id through the shipped dictionaries.
 */
public class SerializableMessageTest {

    @Test
    public void wrappedLoginRequestRoundTripsThroughTheDictionaries() throws Exception {
        // Registered before the read, which finds the message class by its id through these
        // dictionaries.
        ProtocolDictionary.registerSerializableHandlers(new DPEHandlers());
        AptitudeServerWrappedRequest<LoginRequest> wrapped = new AptitudeServerWrappedRequest<LoginRequest>();
        wrapped.setSessionId("s1");
        wrapped.setServerName("SRV");
        wrapped.setIpAddress("127.0.0.1");
        // The wrapper type is read back as set, LOGOUT here, even though the wrapped message is a
        // LoginRequest.
        wrapped.setType(WrappedRequestType.LOGOUT);
        wrapped.setMessage(new LoginRequest());
        wrapped.getMessage().setUserName("alice");

        MemoryStreamWriter out = new MemoryStreamWriter();
        StreamWriter writer = new StreamWriter(out);
        // 30481 and 9 are passed as given; the writer is flushed before the bytes are taken.
        new SerializableMessage(30481, 9, wrapped).write(writer, null);
        writer.flush();

        StreamReader reader = new StreamReader(new MemoryStreamReader(out.toByteArray()));
        // The header is read first from the same reader and then the body, in the order they were
        // written.
        SerializableMessage read = new SerializableMessage(new Header(reader, null), reader, null);

        assertTrue(read.getMessage() instanceof AptitudeServerWrappedRequest);
        AptitudeServerWrappedRequest<?> back = (AptitudeServerWrappedRequest<?>) read.getMessage();
        // The session id is not checked; the server name, address, type and inner user name are.
        assertEquals("SRV", back.getServerName());
        assertEquals("127.0.0.1", back.getIpAddress());
        assertEquals(WrappedRequestType.LOGOUT, back.getType());
        assertEquals("alice", ((LoginRequest) back.getMessage()).getUserName());
    }

    @Test
    public void projectWithoutDeploymentTypeIsWrittenAsNormal() throws Exception {
        Project project = new Project();
        project.setName("Payments");

        MemoryStreamWriter out = new MemoryStreamWriter();
        StreamWriter writer = new StreamWriter(out);
        project.write(new Serializer(writer), null);
        writer.flush();

        Project back = new Project();
        back.read(new Deserializer(new StreamReader(new MemoryStreamReader(out.toByteArray()))), null);
        assertEquals("Payments", back.getName());
        // No deployment type was set, yet COMPILATION_TYPE_NORMAL comes back.
        assertEquals(DeploymentType.COMPILATION_TYPE_NORMAL, back.getDeploymentType());
    }
}
