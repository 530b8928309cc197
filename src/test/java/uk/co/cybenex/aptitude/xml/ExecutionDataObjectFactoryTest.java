package uk.co.cybenex.aptitude.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import uk.co.cybenex.aptitude.bus.DataObjectSerializer;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamReader;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.Deserializer;
import uk.co.cybenex.aptitude.bus.serialization.Serializer;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;

/**
 * Data objects read from XML, and written and read back by DataObjectSerializer.
 */
public class ExecutionDataObjectFactoryTest {

    @Test
    public void dataObjectFromXmlSurvivesSerialization() throws Throwable {
        DataObjectMessage read = ExecutionDataObjectFactory.readDO(getClass().getResourceAsStream("/dataobjects/order.xml"));
        MemoryStreamWriter out = new MemoryStreamWriter();
        StreamWriter writer = new StreamWriter(out);
        DataObjectSerializer.serialize(read, new Serializer(writer), null);
        writer.flush();
        DataObjectMessage back = DataObjectSerializer.deserialize(
                new Deserializer(new StreamReader(new MemoryStreamReader(out.toByteArray()))), null);

        DataSegmentValues order = back.getRoot().get(0);
        assertEquals("ORD-42", order.getValue("Number").toString());
        assertTrue(order.getValue("Amount").toString(), order.getValue("Amount").toString().startsWith("125.5"));
        assertEquals(2, order.getSegmentValues("Lines").size());
        assertEquals("ink", order.getSegmentValues("Lines").get(1).getValue("Item").toString());
    }

    @Test
    public void xmlWithoutARequiredElementIsMalformed() throws Throwable {
        String xml = "<DataFormat><Name>Order</Name><ProjectName>Payments</ProjectName></DataFormat>";
        try {
            ExecutionDataObjectFactory.readDO(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            fail("Segments is required");
        } catch (MalformedXMLException e) {
            // expected
        }
    }
}
