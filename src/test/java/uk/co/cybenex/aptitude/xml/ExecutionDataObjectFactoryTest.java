/*
 * Reads the example order and format files under examples/data, so the working directory must
 * contain that folder. It checks that a data object read from XML survives an in-memory write and
 * read through DataObjectSerializer, and that DataFormatRegistry finds a definition by format id
 * and refuses one it was not given. It also checks that XML lacking a Segments element is refused
 * as malformed.
 */
package uk.co.cybenex.aptitude.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import uk.co.cybenex.aptitude.bus.DataFormatRegistry;
import uk.co.cybenex.aptitude.bus.DataObjectSerializer;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamReader;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.Deserializer;
import uk.co.cybenex.aptitude.bus.serialization.Serializer;
import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.exceptions.DataObjectInvalidException;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;

/**
 * Data objects read from the XML files the example ships, and written and read back by DataObjectSerializer.
 */
public class ExecutionDataObjectFactoryTest {

    @Test
    public void dataObjectFromXmlSurvivesSerialization() throws Throwable {
        DataObjectMessage read = ExecutionDataObjectFactory.readDO(new FileInputStream("examples/data/order.xml"));
        MemoryStreamWriter out = new MemoryStreamWriter();
        StreamWriter writer = new StreamWriter(out);
        DataObjectSerializer.serialize(read, new Serializer(writer), null);
        // The flush comes before toByteArray, so every written byte is in the buffer that is read
        // back.
        writer.flush();
        DataObjectMessage back = DataObjectSerializer.deserialize(
                new Deserializer(new StreamReader(new MemoryStreamReader(out.toByteArray()))), null);

        DataSegmentValues order = back.getRoot().get(0);
        assertEquals("ORD-42", order.getValue("Number").toString());
        // Placed is compared as text that includes milliseconds, so its value must keep all three
        // fractional digits through the round trip.
        assertEquals("2026-03-05 14:07:09.123", order.getValue("Placed").getValueAsString());
        assertEquals("signed-by-bob", order.getValue("Scan").getValueAsString());
        // Only the prefix is checked, because the numeric text may carry trailing zeros, such as
        // 125.50.
        assertTrue(order.getValue("Amount").toString(), order.getValue("Amount").toString().startsWith("125.5"));
        // The root record holds two Lines records, and index 1 is the second.
        assertEquals(2, order.getSegmentValues("Lines").size());
        assertEquals("ink", order.getSegmentValues("Lines").get(1).getValue("Item").toString());
    }

    @Test
    public void definitionsAreReadAndTheRegistryRefusesAnUnknownFormat() throws Throwable {
        List<DataObject> definitions = ExecutionDataObjectFactory.readDefinitions(new FileInputStream("examples/data/formats.xml"));
        assertEquals(1, definitions.size());
        // The same order.xml is read here as a definition rather than as data. Its root segment's
        // first reference name is Lines.
        DataObject order = ExecutionDataObjectFactory.readDataDefinition(new FileInputStream("examples/data/order.xml"));
        assertEquals("Order", order.getName());
        assertEquals("Lines", order.getRootSegment().getReferenceNameByIndex(0));

        DataFormatRegistry registry = new DataFormatRegistry(definitions);
        // assertSame requires the registry to return the very object it was built with.
        assertSame(definitions.get(0), registry.getDataObject(order.getDataFormatId()));
        try {
            // A registry built with no definitions must refuse. The message names the format as
            // project and name joined by a single backslash, which is escaped in the Java string.
            new DataFormatRegistry().getDataObject(order.getDataFormatId());
            fail("a format that is not registered must be refused");
        } catch (DataObjectInvalidException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not locate requested Data Object (Payments\\Order)"));
        }
    }

    @Test
    public void xmlWithoutARequiredElementIsMalformed() throws Throwable {
        // Name and ProjectName are present but Segments is not, and that alone must raise
        // MalformedXMLException. Any other exception fails the test.
        String xml = "<DataFormat><Name>Order</Name><ProjectName>Payments</ProjectName></DataFormat>";
        try {
            ExecutionDataObjectFactory.readDO(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            fail("Segments is required");
        } catch (MalformedXMLException e) {
            // expected
        }
    }
}
