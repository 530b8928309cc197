/*
 * Logs in a real IBusServerConnection before each test and logs it out after, against one server
 * that the class rule starts for the whole class. Then it checks what a caller sees: connection
 * state, lookup of a project by name, the listings of functions and elements, and reading and
 * redeploying a transformation. It also covers the guard against redeploying a read-only element,
 * and decryption. Tests that need an element find its id by listing the project's elements of one
 * type and matching the name, so they depend on the data the server holds. Two tests also wait on
 * server.awaitLine for a line that names the request.
 */
package uk.co.cybenex.aptitude.dpe.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import uk.co.cybenex.aptitude.StandInServer;
import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.dpe.dictionary.Function;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.HierarchyTransformation;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.ProcedureBlock;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.SegmentLink;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;

/**
 * The calls of IBusServerConnection, made as a caller makes them, against the stand-in bus server.
 */
public class AptitudeBusSessionTest {

    /**
     * A static ClassRule gives every test in the class the same server instance, so whatever state
     * that server keeps carries from one test to the next.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();
    private IBusServerConnection conn;

    @Before
    public void login() throws Exception {
        // server.port is read from the rule, which JUnit applies before any @Before method runs.
        conn = new AptitudeBusSession().connect("127.0.0.1", server.port, 5000, "s1", "127.0.0.1",
                StandInServer.SERVER_NAME, "admin", "Administrators", "secret");
    }

    @After
    public void logout() throws Exception {
        // A test may already have disconnected, as connectedAfterLoginAndNotAfterLogout does, so
        // only a live connection is disconnected here.
        if (conn.isConnected()) {
            conn.disconnect();
        }
    }

    private static AptitudeServerProjectId payments() {
        return new AptitudeServerProjectId("Finance", "Payments");
    }

    /**
     * Scans the listing in order and returns the first id whose name matches. It throws
     * AssertionError instead of returning null, so a missing element fails the test at the lookup
     * and the message names it.
     */
    private AptitudeProjectElementId elementId(String name, AptitudeProjectElementType type) throws Exception {
        for (AptitudeProjectElementId id : conn.getProjectElements(payments(), type)) {
            if (id.getName().equals(name)) {
                return id;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void connectedAfterLoginAndNotAfterLogout() throws Exception {
        assertTrue(conn.isConnected());
        conn.disconnect();
        assertFalse(conn.isConnected());
        // The awaited line shows the disconnect reached the server, beyond the client marking
        // itself as no longer connected.
        server.awaitLine("Logout");
    }

    @Test
    public void projectAddressedByNameIsResolvedAndAnUnknownOneIsNotDeployed() throws Exception {
        assertEquals(3, conn.getProjectsList().size());
        AptitudeServerProjectId byName = payments();
        assertTrue(conn.getProjectConfig(byName).contains("Name=Payments"));
        // byName was built from a folder and a project name only, and it carries 11 after the
        // call. So getProjectConfig fills the resolved id into the object it was given.
        assertEquals(11, byName.getProjectId());
        try {
            // An unknown name must raise a BusException containing "not deployed". Its message is
            // passed as the assertion text, so it is shown if the check fails.
            conn.getProjectConfig(new AptitudeServerProjectId("Finance", "Nothing"));
            fail("an unknown project must not resolve");
        } catch (BusException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not deployed"));
        }
    }

    @Test
    public void removedProjectsConfigurationIsRefused() throws Exception {
        AptitudeServerProjectId archive = new AptitudeServerProjectId("Logistics", "Archive");
        // Unlike the name-only id above, this one has its id, 13, set up front. The refusal must
        // come back with exactly the text asserted below.
        archive.setProjectId(13);
        try {
            conn.getProjectConfig(archive);
            fail("a removed project has no configuration");
        } catch (BusException e) {
            assertEquals("Project has been removed", e.getMessage());
        }
    }

    @Test
    public void availableFunctionsShowTheirSignatures() throws Exception {
        List<String> signatures = new ArrayList<String>();
        for (Function f : conn.getAvailableFunctions()) {
            signatures.add(f.toString());
        }
        // Each Function prints as its return type, name and typed arguments, then " -- " and its
        // description. The expected string fixes both that format and the order in which the
        // server lists them.
        assertEquals("[String Upper(String text) -- Upper case of a text, "
                + "Numeric Round(Numeric value, Numeric places) -- Rounds a number to the given places]",
                signatures.toString());
    }

    @Test
    public void elementsAreListedByTypeAndInFull() throws Exception {
        List<AptitudeProjectElementId> dataObjects = conn.getProjectElements(payments(), AptitudeProjectElementType.DATA_OBJECT);
        assertEquals(2, dataObjects.size());
        assertEquals("Order", dataObjects.get(0).getName());
        assertEquals(11, dataObjects.get(0).getProjectId().getProjectId());

        // The cast ties this test to connect returning an AptitudeServerBusServerConnection. The
        // full listing has four elements of all types, where the typed listing gave two data
        // objects, and the fourth is the procedure.
        List<AptitudeProjectElementId> all = ((AptitudeServerBusServerConnection) conn).getAllProjectElements(payments());
        assertEquals(4, all.size());
        assertEquals(AptitudeProjectElementType.PROCEDURE, all.get(3).getType());
    }

    @Test
    public void transformationComesWithItsDependencies() throws Exception {
        // getProjectElement returns the base type, and the cast holds because the id was listed as
        // a hierarchy transformation. The assertions reach into the input and output data objects
        // and into the procedure behind a block, so all of these must arrive resolved.
        HierarchyTransformation ht = (HierarchyTransformation) conn.getProjectElement(
                elementId("OrderToInvoice", AptitudeProjectElementType.HIERARCHY_TRANSFORMATION));
        assertFalse(ht.isReadOnly());
        assertEquals("Turns an order into an invoice", ht.getDescription());
        DataObject input = ht.getInput();
        assertEquals("Order", input.getRootSegment().getName());
        assertEquals("Invoice", ht.getOutput().getRootSegment().getName());
        SegmentLink link = ht.getSegmentsLinks().get(0);
        // Index 1 is the second attribute link of the first segment link.
        assertEquals("Invoice.Total", link.getAttributesLinks().get(1).getPathTo());
        ProcedureBlock block = link.getProcedureBlocks().get(0);
        assertEquals("Tax", block.getName());
        assertEquals("Net", block.getProcedure().getIn().get(0).getName());
    }

    @Test
    public void redeployedTransformationIsServedAgain() throws Exception {
        AptitudeProjectElementId id = elementId("OrderToInvoice", AptitudeProjectElementType.HIERARCHY_TRANSFORMATION);
        HierarchyTransformation ht = (HierarchyTransformation) conn.getProjectElement(id);
        ht.setDescription("Changed by the test");
        // The second argument is the change comment. The awaited line shows that the comment
        // reached the server and that a revision was reported back.
        conn.setProjectElement(ht, "test change");
        server.awaitLine("RedeployProjectElementSource OrderToInvoice (test change) -> revision");

        // Reading by the same id must return the edited description and still hold the Tax block.
        // So the redeployed body must carry the segment links and blocks, not only the header.
        HierarchyTransformation again = (HierarchyTransformation) conn.getProjectElement(id);
        assertEquals("Changed by the test", again.getDescription());
        assertEquals("Tax", again.getSegmentsLinks().get(0).getProcedureBlocks().get(0).getName());
    }

    @Test
    public void readOnlyElementIsRefusedByTheClient() throws Exception {
        AptitudeProjectElement procedure = conn.getProjectElement(elementId("AddTax", AptitudeProjectElementType.PROCEDURE));
        assertTrue(procedure.isReadOnly());
        try {
            conn.setProjectElement(procedure, "no");
            fail("a read-only element must not be redeployed");
        } catch (BusException e) {
            // Only the prefix of the refusal is checked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot redeploy read-only"));
        }
    }

    @Test
    public void redeployTheServerRejectsComesBackAsErrors() throws Exception {
        AptitudeProjectElementId id = elementId("OrderToInvoice", AptitudeProjectElementType.HIERARCHY_TRANSFORMATION);
        HierarchyTransformation ht = (HierarchyTransformation) conn.getProjectElement(id);
        // The expected error names 'Missing', so this rename, made after the element was read,
        // must reach the request that setProjectElement sends.
        id.setName("Missing");
        try {
            conn.setProjectElement(ht, "unknown");
            fail("an unknown element must be rejected");
        } catch (BusException e) {
            assertEquals("Unknown project element 'Missing'", e.getMessage());
        }
    }

    @Test
    public void cypherIsDecryptedThroughTheServer() throws Exception {
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        X509Certificate callerCert = (X509Certificate) x509.generateCertificate(
                getClass().getResourceAsStream("/caller.crt"));
        // The key file is read as ASCII text. The regex removes the BEGIN and END lines, and the
        // MIME decoder skips the line breaks left between the base64 lines.
        String keyPem = new String(getClass().getResourceAsStream("/caller.key").readAllBytes(), StandardCharsets.US_ASCII);
        // PKCS8EncodedKeySpec needs an unencrypted PKCS#8 key, which is a BEGIN PRIVATE KEY block.
        // A PKCS#1 BEGIN RSA PRIVATE KEY file would fail here with InvalidKeySpecException.
        PrivateKey callerKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""))));

        // made with: printf 'pay 100 to Bob' | openssl cms -encrypt -binary -aes128 -outform DER standin.crt | base64
        String cypher = new String(getClass().getResourceAsStream("/cypher.b64").readAllBytes(), StandardCharsets.US_ASCII);

        // The caller's certificate and key travel with the cypher, and the decrypted text must
        // match exactly.
        assertEquals("pay 100 to Bob", conn.decryptMessage(cypher, callerCert, callerKey));
        try {
            // A null certificate alone is enough to be refused, even though the message names both
            // inputs.
            conn.decryptMessage(cypher, null, callerKey);
            fail("a certificate is required");
        } catch (BusException e) {
            assertEquals("X509 certificate and Private key are required", e.getMessage());
        }
    }
}
