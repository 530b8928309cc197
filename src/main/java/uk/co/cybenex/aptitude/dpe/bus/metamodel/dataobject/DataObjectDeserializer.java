/*
 * Parses the XML body of a data object into a tree of data segments, then later swaps placeholder
 * segments for the root segments of other data objects. deserialize wraps the text in a wrapper
 * element, builds a JDOM document and hands the ElementBody element to readDataObject, which calls
 * readSegments, which calls readSegment and readAttribute. Segments are read in one pass and their
 * references are linked in a second pass. A reference to another data object becomes a
 * ReferencedDataSegment placeholder, and that element is added to dependsOn.
 * finishDeserialization, given the loaded dependencies, then splices in their roots. The instance
 * keeps per-call state in dataObject and dependsOn, so deserialize must run before
 * finishDeserialization.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel.dataobject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.data.AttributeType;
import uk.co.cybenex.aptitude.data.AttributeValue;
import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectFlatRepresentation;
import uk.co.cybenex.aptitude.data.dataobject.DataSegment;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentWithReferences;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.AptitudeProjectElementReferenceSerializerDeserialzier;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.IXMLMetamodelDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.XmlSerializationException;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.xml.XMLHelper;

/**
 * XML format is as follows:<br />
 * <br />
 * <p><code>
 * &lt;ElementBody&gt;<br />
 * &#9;&lt;StructureChecksum&gt;...&lt;/StructureChecksum&gt;<br />
 * &#9;&lt;Segments&gt;<br />
 * &#9;&#9;&lt;Segment&gt;<br />
 * &#9;&#9;&#9;&lt;Name&gt;RootName&lt;/Name&gt;<br />
 * &#9;&#9;&#9;&lt;Root&gt;...&lt;/Root&gt;<br />
 * &#9;&#9;&#9;&lt;Attributes&gt;<br />
 * &#9;&#9;&#9;&#9;&lt;...&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;Name&gt;attributeName&lt;/Name&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;Type&gt;TEXT&lt;/Type&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;DefaultValue&gt;Some default value&lt;/DefaultValue&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;Description&gt;Some attribute description&lt;/Description&gt;<br />
 * &#9;&#9;&#9;&#9;&lt;/...&gt;<br />
 * &#9;&#9;&#9;&lt;/Attributes&gt;<br />
 * &#9;&#9;&#9;&lt;References&gt;<br />
 * &#9;&#9;&#9;&#9;&lt;...&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;RefSegment&gt;RootName&lt;/RefSegment&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;DisplayName&gt;DisplayNameInDataObject&lt;/DisplayName&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;DOReference&gt;<br />
 * &#9;&#9;&#9;&#9;&#9;&#9;(optional project element reference to another data object)<br />
 * &#9;&#9;&#9;&#9;&#9;&lt;/DOReference&gt;<br />
 * &#9;&#9;&#9;&#9;&lt;/...&gt;<br />
 * &#9;&#9;&#9;&lt;/References&gt;<br />
 * &#9;&#9;&lt;/Segment&gt;<br />
 * &#9;&lt;/Segments&gt;<br />
 * &lt;/ElementBody&gt;<br />
 * </code></p>
 *
 */
public class DataObjectDeserializer implements IXMLMetamodelDeserializer<DataObject> {

    // tags
    private static final String XML_DO_REFERENCE = "DOReference";
    private static final String XML_DISPLAY_NAME = "DisplayName";
    private static final String XML_STRUCTURE_CHECKSUM = "StructureChecksum";
    private static final String XML_REF_SEGMENT = "RefSegment";
    private static final String XML_REFERENCES = "References";
    /**
     * Every child lookup in this class passes this namespace together with the tag name.
     */
    private static final String VERSION_NAMESPACE = "A420.DataObject.6";
    private static final String XML_DESCRIPTION = "Description";
    private static final String XML_DEFAULT_VALUE = "DefaultValue";
    private static final String XML_TYPE = "Type";
    private static final String XML_ATTRIBUTES = "Attributes";
    private static final String XML_ROOT = "Root";
    private static final String XML_NAME = "Name";
    private static final String XML_SEGMENT = "Segment";
    private static final String XML_SEGMENTS = "Segments";
    private static final String XML_ELEMENT_BODY = "ElementBody";

    /**
     * readSegment adds one entry for each DOReference it reads. Nothing in this class clears the
     * list, so calling deserialize again on the same instance adds to the earlier entries.
     */
    private List<AptitudeProjectElement> dependsOn = new ArrayList<AptitudeProjectElement>();

    /**
     * Set by deserialize. readSegment uses its id for each new segment, and finishDeserialization
     * and getRootOfReferencedDO work on it.
     */
    private DataObject dataObject = null;

    @Override
    public void deserialize(DataObject dataObject, String xmlData) throws XmlSerializationException {

        try {
            // This must be assigned before readDataObject runs, because readSegment reads the id
            // of this field.
            this.dataObject = dataObject;
            StringBuilder sb = new StringBuilder();
            // The input is a fragment. Wrapping it gives one document element, and ElementBody is
            // then looked up as its child, e.g. "<ElementBody>…</ElementBody>" becomes
            // "<root><ElementBody>…</ElementBody></root>".
            sb.append("<root>").append(xmlData).append("</root>");

            SAXBuilder builder = new SAXBuilder(false);
            // Do not resolve external entities or DTDs.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            StringReader reader = new StringReader(sb.toString());
            Document jdomDocument = builder.build(reader);

            readDataObject(XMLHelper.getChild(jdomDocument.getRootElement(), XML_ELEMENT_BODY, VERSION_NAMESPACE),
                    dataObject);

        } catch (IOException e) {
            // Each checked parsing or structure failure is rethrown as XmlSerializationException,
            // so callers handle a single exception type.
            throw new XmlSerializationException(e);
        } catch (MalformedXMLException e) {
            throw new XmlSerializationException(e);
        } catch (JDOMException e) {
            throw new XmlSerializationException(e);
        }

    }

    @Override
    public DataObject deserialize(String xmlData,
            AptitudeProjectElementId id) throws XmlSerializationException {
        // The element created from the id is cast to DataObject, so the cast fails if the id
        // creates some other kind of element.
        dataObject = (DataObject) AptitudeProjectElementReferenceSerializerDeserialzier
                .createFromId(id);
        deserialize(dataObject, xmlData);
        return dataObject;
    }

    private void readDataObject(Element dataObjectBodyElement,
            DataObject dataObject) throws MalformedXMLException,
            XmlSerializationException {
        // readSegments returns null when no segment has a true Root value.
        DataSegment rootSegment = readSegments(XMLHelper.getChild(dataObjectBodyElement,
                XML_SEGMENTS, VERSION_NAMESPACE));
        if (rootSegment == null) {
            throw new XmlSerializationException("Root segment could not be found");
        }
        // The checksum and root are set only after the root check, so a missing root leaves both
        // properties of the object unchanged.
        dataObject.setStructureId(XMLHelper.getChildText(dataObjectBodyElement,
                XML_STRUCTURE_CHECKSUM, VERSION_NAMESPACE));
        dataObject.setRootSegment(rootSegment);
    }

    @SuppressWarnings("unchecked")
    private DataSegment readSegments(Element segmentsElement)
            throws MalformedXMLException, XmlSerializationException {
        // At least one Segment child is required, otherwise a MalformedXMLException is thrown.
        if (!XMLHelper.hasChild(segmentsElement, XML_SEGMENT, VERSION_NAMESPACE)) {
            throw new MalformedXMLException(XML_SEGMENT, segmentsElement);
        }

        // Segments by name, so that references can be resolved once all segments have been read.
        Map<String, SegmentWithReferences> segments = new HashMap<String, SegmentWithReferences>();
        DataSegment rootSegment = null;

        // Every child of Segments is read as a segment, whatever its tag. Linking waits until this
        // loop ends, so a reference may name a segment that appears later in the document.
        for (Element segmentElement : (List<Element>) segmentsElement.getChildren()) {
            SegmentWithReferences wrapped = readSegment(segmentElement);
            // If two segments share a name, the later one replaces the earlier in the map, and the
            // earlier one's references are never linked.
            segments.put(wrapped.getSegment().getName(), wrapped);
            // If several segments have a true Root value, the last one read becomes the root.
            if (wrapped.isRoot()) {
                rootSegment = wrapped.getSegment();
            }
        }

        // Now resolve all added references.
        for (SegmentWithReferences segment : segments.values()) {

            // The outer loop follows HashMap order, but each segment's references are added in
            // document order.
            for (SegmentReference ref : segment.getReferences()) {
                DataSegment referencedSegment = null;
                if (ref.getDataObjectReference() == null) {
                    // A reference without a data object id is local and is looked up by name. An
                    // unknown name throws.
                    referencedSegment = getSegment(segments, ref.getSegmentName());
                } else {
                    referencedSegment = new ReferencedDataSegment(ref.getSegmentName(), ref
                            .getDataObjectReference());
                }
                // The same DataSegment object is attached under the display name. For example, if
                // Order references RefSegment Line with DisplayName Lines, Order gets a
                // sub-segment "Lines" that is the Line object itself, shared by every parent that
                // references it.
                segment.getSegment().addSubSegment(ref.getDisplayName(), referencedSegment);
            }

        }

        return rootSegment;
    }

    private DataSegment getSegment(Map<String, SegmentWithReferences> segments, String name)
            throws XmlSerializationException {
        // Used only for local references. A missing name aborts the whole read instead of skipping
        // the reference.
        SegmentWithReferences segWR = segments.get(name);
        if (segWR == null) {
            throw new XmlSerializationException("Segment reference could not be resolved - missing reference '"
                    + name + "'");
        }
        return segWR.getSegment();
    }

    @SuppressWarnings("unchecked")
    private SegmentWithReferences readSegment(Element segmentElement)
            throws MalformedXMLException, XmlSerializationException {

        // The segment takes its name from the Name text, and the source project id and name of the
        // data object being read.
        DataSegment segment = new DataSegment(XMLHelper.getChildText(segmentElement, XML_NAME,
                VERSION_NAMESPACE), dataObject.getId().getSourceProjectId(), dataObject.getId()
                .getName());

        Element attributesElement = XMLHelper.getChild(segmentElement, XML_ATTRIBUTES,
                VERSION_NAMESPACE);
        for (Element attributeElement : (List<Element>) attributesElement.getChildren()) {
            segment.getAttributes().add(readAttribute(attributeElement));
        }

        // The Root text is read as a boolean flag.
        boolean isRoot = XMLHelper.getChildTextAsBoolean(segmentElement, XML_ROOT,
                VERSION_NAMESPACE);

        // Add in the list of references that this segment uses.
        Element segmentReferencesElement = XMLHelper.getChild(segmentElement, XML_REFERENCES,
                VERSION_NAMESPACE);
        List<SegmentReference> currentSegmentReferences = new ArrayList<SegmentReference>();
        for (Element segmentReferenceElement : (List<Element>) segmentReferencesElement.getChildren()) {
            String segmentName = XMLHelper.getChildText(segmentReferenceElement, XML_REF_SEGMENT,
                    VERSION_NAMESPACE);
            String displayName = XMLHelper.getChildText(segmentReferenceElement, XML_DISPLAY_NAME,
                    VERSION_NAMESPACE);
            // DOReference is optional. When present, the full element goes into dependsOn and only
            // its id is kept in the SegmentReference. A null id marks the reference as local.
            AptitudeProjectElement doReference = null;
            if (XMLHelper.hasChild(segmentReferenceElement, XML_DO_REFERENCE, VERSION_NAMESPACE)) {
                Element doReferenceElement = XMLHelper.getChild(segmentReferenceElement, XML_DO_REFERENCE,
                        VERSION_NAMESPACE);
                doReference = AptitudeProjectElementReferenceSerializerDeserialzier
                        .deserializeReference(doReferenceElement, VERSION_NAMESPACE);
                dependsOn.add(doReference);
            }

            currentSegmentReferences.add(new SegmentReference(segmentName, displayName,
                    doReference == null ? null : doReference.getId()));
        }

        return new SegmentWithReferences(isRoot, segment, currentSegmentReferences);
    }

    private Attribute readAttribute(Element attributeElement)
            throws MalformedXMLException {
        String name = XMLHelper.getChildText(attributeElement, XML_NAME, VERSION_NAMESPACE);
        // The type is read first because the default value object is created from it.
        AttributeType type = AttributeType.getFromString(XMLHelper.getChildText(attributeElement,
                XML_TYPE, VERSION_NAMESPACE));
        AttributeValue defaultValue = AttributeValue.createValue(type);
        String defValueStr = XMLHelper.getChild(attributeElement, XML_DEFAULT_VALUE, VERSION_NAMESPACE).getText();
        // An empty or missing DefaultValue text leaves the value just as
        // AttributeValue.createValue made it.
        if (defValueStr != null && defValueStr.length() != 0) {
            defaultValue.setValueFromString(defValueStr);
        }
        String description = XMLHelper.getChildText(attributeElement, XML_DESCRIPTION,
                VERSION_NAMESPACE);
        return new Attribute(name, true, type, defaultValue, description);
    }

    @Override
    public List<AptitudeProjectElement> getDependsOn() {
        // Returns the live list, not a copy, so changes by the caller show up here.
        return dependsOn;
    }

    @Override
    public void finishDeserialization(List<AptitudeProjectElement> dependencies)
            throws XmlSerializationException {

        // Each pass builds a new flat view, so subtrees spliced in by an earlier pass are scanned
        // for their own placeholders. The loop stops only after a pass that finds none.
        boolean referencesToMergeLeft = false;
        do {
            DataObjectFlatRepresentation flat = new
                    DataObjectFlatRepresentation(dataObject);
            referencesToMergeLeft = false;
            for (DataSegmentWithReferences segment : flat.getSegments()) {
                if (segment.getSegment() instanceof ReferencedDataSegment) {
                    referencesToMergeLeft = true;
                    ReferencedDataSegment ref = (ReferencedDataSegment)segment.getSegment();

                    // Get the dependency indicated by the reference.
                    DataSegment seg = getRootOfReferencedDO(ref.getReferenceId(), dependencies);
                    // A referenced id that is neither this data object nor a DataObject among the
                    // dependencies aborts with this exception.
                    if (seg == null) {
                        throw new XmlSerializationException(
                                "Unable to resolve external Data Object reference '"
                                + ref.getReferenceId() + "'.");
                    }

                    // Now add the root segment of the referenced DO wherever we reference it.
                    List<DataSegment> parentSegments = flat.getAllParentsOfSegment(ref);
                    // A placeholder must have at least one parent, or there is nowhere to splice
                    // in the referenced root.
                    if (parentSegments != null && parentSegments.size() <= 0) {
                        throw new XmlSerializationException(
                                "Found a segment reference that has no parent ... aborting");
                    }
                    for (DataSegment parentSegment : parentSegments) {
                        // Every parent that holds the placeholder has it replaced by the same root
                        // segment object.
                        parentSegment.replaceSegment(ref, seg);
                    }
                    // This reference to the RootSegment contains everything below it, so
                    // we can replace the segment node with the root node.
                    segment.setSegment(seg);
                }
            }
        } while (referencesToMergeLeft);

        // A final full scan fails if any placeholder is still in the tree.
        DataObjectFlatRepresentation flat = new DataObjectFlatRepresentation(dataObject);
        for (DataSegmentWithReferences segment : flat.getSegments()) {
            if (segment.getSegment() instanceof ReferencedDataSegment) {
                throw new XmlSerializationException(
                        "FIXME! Internal error, Data Object references not merged properly!");
            }
        }
    }

    private DataSegment getRootOfReferencedDO(AptitudeProjectElementId id,
            List<AptitudeProjectElement> dependencies) {
        // A reference to this data object's own id resolves to its own root, which gives a
        // recursive structure.
        if (dataObject.getId().equals(id)) {
            return dataObject.getRootSegment();
        }
        // The first dependency whose id matches and that is a DataObject wins. A matching element
        // of any other type is skipped. null means no match.
        for (AptitudeProjectElement element : dependencies) {
            if (element.getId().equals(id)) {
                if (element instanceof DataObject) {
                    return ((DataObject) element).getRootSegment();
                }
            }
        }
        return null;
    }
}
