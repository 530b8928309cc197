/*
 * Reads a transformation body in the older layout held in VERSION_2 into a
 * HierarchyTransformation. It then writes the body back with the serializer, the way a redeploy
 * sends it, and reads that output into a fresh object. The description and the segment-link paths
 * must survive the round trip.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel.ht;

import static org.junit.Assert.assertEquals;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

import uk.co.cybenex.aptitude.dpe.metamodel.ht.HierarchyTransformation;

/**
 * A transformation read in an older layout is written, as a redeploy writes it, and read back.
 */
public class HierarchyTransformationSerializerDeserializerTest {

    private static final String NS = "xmlns=\"A420.TransformationNode.2\"";

    /**
     * These are two sibling top-level elements, header then body, so the string is a fragment
     * rather than a single well-formed document, and deserialize must accept that. The one segment
     * link maps Order to Invoice, with an empty rule reference, an empty filter and empty
     * collections.
     */
    private static final String VERSION_2 = "<ElementBodyHeader " + NS + "><ForceCompilation>false</ForceCompilation>"
            + "<DynamicMode>false</DynamicMode><BatchMode>false</BatchMode>"
            + "<EnabledInWebService>false</EnabledInWebService></ElementBodyHeader>"
            + "<ElementBody " + NS + "><Description>Old layout</Description>"
            + "<InputDataObject><ProjectElementReference Name=\"Order\" SrcPrj=\"Payments\" Type=\"DataObject\"/></InputDataObject>"
            + "<OutputDataObject><ProjectElementReference Name=\"Invoice\" SrcPrj=\"Payments\" Type=\"DataObject\"/></OutputDataObject>"
            + "<TransformationMode>NORMAL</TransformationMode><HTSegmentLinkCollection><SegmentLink>"
            + "<MappingType>ATTRIBUTE</MappingType><OperationType>INSERTION</OperationType>"
            + "<DefaultUpdateMode>FIRST</DefaultUpdateMode>"
            + "<Rule><ProjectElementReference Name=\"\" SrcPrj=\"\" Type=\"Rule\"/></Rule>"
            + "<IsAutomapping>false</IsAutomapping><IsRecursive>false</IsRecursive>"
            + "<FilteringExpression></FilteringExpression><PathFrom>Order</PathFrom><PathTo>Invoice</PathTo>"
            + "<HTProcedureBlockCollection/><HTAttributeCollection/><HTAttributeLinkCollection/>"
            + "</SegmentLink></HTSegmentLinkCollection></ElementBody>";

    @Test
    public void olderLayoutIsWrittenInTheCurrentOneAndReadsBack() throws Exception {
        HierarchyTransformationSerializerDeserializer serializer = new HierarchyTransformationSerializerDeserializer();
        HierarchyTransformation ht = new HierarchyTransformation();
        serializer.deserialize(ht, VERSION_2);
        assertEquals("Invoice", ht.getSegmentsLinks().get(0).getPathTo());

        // a redeploy sends the wrapper's children, as the stand-in stores them
        String written = new XMLOutputter().outputString(serializer.serializeToXmlElement(ht).getChildren());
        HierarchyTransformation again = new HierarchyTransformation();
        // A fresh serializer is used, so nothing left over from the first read can help the
        // second.
        new HierarchyTransformationSerializerDeserializer().deserialize(again, written);
        assertEquals("Old layout", again.getDescription());
        assertEquals("Order", again.getSegmentsLinks().get(0).getPathFrom());
    }
}
