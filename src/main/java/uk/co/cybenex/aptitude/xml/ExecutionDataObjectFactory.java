/*
 * Turns XML data-format definitions, optionally paired with message data, into DataObject formats
 * and DataObjectMessage instances. The public readers parse a stream with createBuilder, then
 * createDataObjectMessage reads the name, project, segment list, root reference, structure id and
 * check-list steps. createHierarchy then links segments by list index, and when message data is
 * present readSegments fills a tree of DataSegmentValues by position. All methods are static and
 * keep no state between calls, and missing elements surface as MalformedXMLException through
 * XMLHelper.
 */
package uk.co.cybenex.aptitude.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.data.AttributeType;
import uk.co.cybenex.aptitude.data.AttributeValue;
import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegment;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentReference;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentWithReferences;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataFormatId;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataObjectTurtleStep;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.TurtleStepType;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.exceptions.MissingObjectReferenceException;
import uk.co.cybenex.aptitude.log.LogUtil;

public class ExecutionDataObjectFactory
{

	private static final String ELEM_DATA_WITH_SCHEMA = "DataWithSchema";
	private static final String ELEM_DATA_FORMAT = "DataFormat";
	private static final String ELEM_MESSAGES = "Messages";

	/**
	 * Accepts two root shapes: DataWithSchema, which wraps a DataFormat and a Messages element, or
	 * a bare DataFormat with no data; any other root name is rejected.
	 */
	private static DataObjectMessage createDataObjectMessage(Element rootElement)
		throws
		MalformedXMLException
	{
		Element doDataElem = null;
		Element doDefElem = rootElement;
		if (rootElement.getName().equals(ELEM_DATA_WITH_SCHEMA))
		{
			doDefElem = XMLHelper.getChild(rootElement, ELEM_DATA_FORMAT);
			doDataElem = XMLHelper.getChild(rootElement, ELEM_MESSAGES);
		}
		else if (!rootElement.getName().equals(ELEM_DATA_FORMAT))
		{
			throw new MalformedXMLException(ELEM_DATA_WITH_SCHEMA, ELEM_DATA_FORMAT, rootElement);
		}

		String name = XMLHelper.getChildText(doDefElem, "Name");
		String projectName = XMLHelper.getChildText(doDefElem, "ProjectName");
		List<DataSegmentWithReferences> segmentsWR = new ArrayList<>();
		// Segment order matters: a segment's position in this list is the index that SegmentIndex
		// values in references and in the root reference point at.
		for (Element segmentElem: (List<Element>) XMLHelper.getChild(doDefElem, "Segments").getChildren())
		{
			DataSegmentWithReferences segmentWR = createDataSegment(segmentElem);
			segmentsWR.add(segmentWR);
		}

		// root segment
		String rootSegmentName = XMLHelper.getChildText(
				XMLHelper.getChild(XMLHelper.getChild(doDefElem, "RootSegment"), "SegmentReference"),
				"Name");
		// The root is resolved by this index alone; the name read just above only shows up in the
		// exception raised when the index matches no segment.
		int rootSegmentIndex = XMLHelper.getChildTextAsInteger(
				XMLHelper.getChild(XMLHelper.getChild(doDefElem, "RootSegment"), "SegmentReference"),
				"SegmentIndex");

		String structureId = XMLHelper.getChildText(doDefElem, "StructureID");

		DataFormatId id = readDataFomratId(doDefElem);

		DataSegmentReference rootReference = new DataSegmentReference(rootSegmentIndex,
				rootSegmentName);
		DataSegment rootSegment = createHierarchy(segmentsWR, rootReference);
		DataObject dataFormat = new DataObject(name, projectName, rootSegment);
		dataFormat.setDataFormatId(id);
		dataFormat.setStructureId(structureId);

		List<DataSegmentValues> rootInstance = new ArrayList<>();
		if (doDataElem != null)
		{

			// Message values sit under Messages/Message/Batch/Records, and each child of Records
			// is read as a record of the root segment.
			Element messageElem = XMLHelper.getChild(XMLHelper.getChild(
					XMLHelper.getChild(doDataElem, "Message"), "Batch"), "Records");
			DataSegmentValues rootSegmentValues = new DataSegmentValues(rootSegment);
			readSegments(rootSegmentValues, messageElem);

			rootInstance.add(rootSegmentValues);
		}
		else
		{

			// Without data the message still carries one empty root instance, so the list handed
			// to DataObjectMessage always has exactly one entry.
			rootInstance.add(new DataSegmentValues(dataFormat.getRootSegment()));
		}

		return new DataObjectMessage(dataFormat, rootInstance);
	}

	/**
	 * Wires sub-segment links and picks out the root in one pass. Every reference of every segment
	 * is resolved by its index into segmentsWR, so a reference may point forward or backward in
	 * the list. With three segments and a root index of 2 the third segment is returned; a root
	 * index outside 0..2 leaves rootSegment null and raises MissingObjectReferenceException, while
	 * a reference index out of range fails from List.get instead.
	 */
	public static DataSegment createHierarchy(List<DataSegmentWithReferences> segmentsWR,
			DataSegmentReference rootReference)
		throws
		MissingObjectReferenceException
	{
		// create hierarchy
		DataSegment rootSegment = null;
		int i = 0;
		for (DataSegmentWithReferences segWR: segmentsWR)
		{
			for (DataSegmentReference ref: segWR.getReferences())
			{
				segWR.getSegment().addSubSegment(ref.getReferenceName(),
						segmentsWR.get(ref.getSegmentIndex()).getSegment());
			}
			if (i == rootReference.getSegmentIndex())
				rootSegment = segWR.getSegment();
			i++;
		}
		if (rootSegment == null)
		{
			throw new MissingObjectReferenceException(rootReference.getReferenceName());
		}
		return rootSegment;
	}

	private static DataFormatId readDataFomratId(Element doDefElem)
		throws
		MalformedXMLException
	{
		List<DataObjectTurtleStep> steps = new ArrayList<>();
		// Each check-list child becomes one step, in document order, and its Type attribute
		// decides which further attributes are required.
		for (Element stepElement: (List<Element>) XMLHelper.getChild(doDefElem, "StructureCheckList").getChildren())
		{
			TurtleStepType type = TurtleStepType.getByAlias(stepElement.getAttribute("Type")
					.getValue());

			DataObjectTurtleStep step = new DataObjectTurtleStep(type);
			steps.add(step);
			// ROOT and GO_DOWN need ReferenceIndex, Segment, Project, DataObject and Id; JUMP and
			// JUMP_LOOP need Segment, ReferenceIndex and JumpStepsCount; any other type keeps only
			// its type. A missing required attribute throws MalformedXMLAttributeException.
			switch (type)
			{
				case ROOT:
				case GO_DOWN:
					step.setReferenceIndex(XMLHelper.getAttributeValueAsInteger(stepElement,
							"ReferenceIndex"));
					step.setSegmentName(XMLHelper.getAttributeValueAsString(stepElement, "Segment"));
					step.setProjectName(XMLHelper.getAttributeValueAsString(stepElement, "Project"));
					step.setDataObjectName(XMLHelper.getAttributeValueAsString(stepElement,
							"DataObject"));
					step.setStructureId(XMLHelper.getAttributeValueAsString(stepElement, "Id"));

					break;
				case JUMP_LOOP:
				case JUMP:
					step.setSegmentName(XMLHelper.getAttributeValueAsString(stepElement, "Segment"));
					step.setReferenceIndex(XMLHelper.getAttributeValueAsInteger(stepElement,
							"ReferenceIndex"));
					step.setJumpStepsCnt(XMLHelper.getAttributeValueAsInteger(stepElement,
							"JumpStepsCount"));
					break;
			}
		}

		return new DataFormatId(steps);
	}

	private static void readSegments(DataSegmentValues current, Element records)
		throws
		MalformedXMLException
	{
		int segValuesNo = 0;
		// Every child of Records is read into the same values object, with a running index
		// starting at 0.
		for (Element messageRecordElem: (List<Element>) records.getChildren())
		{
			readSegments(current, segValuesNo++, messageRecordElem);
		}
	}

	private static void readSegments(DataSegmentValues parentSegmentValues, int segValuesIndex,
			Element messageRecordElem)
		throws
		MalformedXMLException
	{

		// read attributes
		readAttributes(parentSegmentValues, segValuesIndex,
				XMLHelper.getChild(messageRecordElem, "Values"));
		// read subsegments
		if (XMLHelper.hasChild(messageRecordElem, "Batches")
				&& XMLHelper.hasChild(
						XMLHelper.getChild(messageRecordElem, "Batches"),
						"Batch"))
		{
			// Sub-segment data is read only when a Batches element holding at least one Batch
			// exists; a record without it gets attribute values only.
			int segNo = 0;
			// Sub-segment definitions and batches are matched by position: the first sub-segment
			// reads the first child of Batches, the second the second, so the XML must list
			// batches in the definition's sub-segment order. Each record under a batch becomes a
			// new DataSegmentValues, filled recursively and attached under the reference name at
			// the same position.
			for (DataSegment subSegment: parentSegmentValues.getSegmentDefinition().getSubSegments())
			{
				Element recordElement = XMLHelper.getChild(XMLHelper.getChild(messageRecordElem, "Batches"), "Batch", segNo).getChild("Records");
				int segDataNo = 0;
				for (Element subMsgElement: (List<Element>) recordElement.getChildren())
				{
					DataSegmentValues subSegmentValues = new DataSegmentValues(subSegment);
					readSegments(subSegmentValues, segDataNo++, subMsgElement);
					parentSegmentValues.addSegmentValues(
							parentSegmentValues.getSegmentDefinition().getReferenceNameByIndex(
									segNo), subSegmentValues);
				}

				segNo++;
			}
		}
	}

	private static void readAttributes(DataSegmentValues segment, int segValuesIndex,
			Element valuesElem)
		throws
		MalformedXMLException
	{
		// Values are assigned by position, so the n-th child of Values sets attribute n of the
		// segment (counting from 0).
		int attrNo = 0;
		for (Element attrValueElem: (List<Element>) valuesElem.getChildren())
		{
			AttributeValue value = createAttributeValue(attrValueElem);
			segment.setValue(attrNo++, value);
		}
	}

	private static DataSegmentWithReferences createDataSegment(Element segElem)
		throws
		MalformedXMLException
	{
		String name = XMLHelper.getChildText(segElem, "Name");
		List<Attribute> attributes = new ArrayList<>();
		List<DataSegmentReference> referencedSegments = new ArrayList<>();
		for (Element attrElem: (List<Element>) XMLHelper.getChild(segElem, "SegmentAttributes").getChildren())
		{
			attributes.add(createAttribute(attrElem));
		}

		// SegmentReferences is optional; a segment without it gets no sub-segments from
		// createHierarchy.
		if (XMLHelper.hasChild(segElem, "SegmentReferences"))
			for (Element refSegmentElem: (List<Element>) XMLHelper.getChild(segElem, "SegmentReferences")
					.getChildren())
			{
				DataSegmentReference reference = new DataSegmentReference();
				reference.setReferenceName(XMLHelper.getChildText(refSegmentElem, "Name"));
				reference.setSegmentIndex(XMLHelper
						.getChildTextAsInteger(refSegmentElem, "SegmentIndex"));
				referencedSegments.add(reference);
			}

		// The name is split on literal colons, quoted with \Q..\E so the regex sees no special
		// character; "A:B:C" hands the constructor C, A and B in that order. A name with fewer
		// than three parts throws ArrayIndexOutOfBoundsException.
		String[] ids = name.split("\\Q:\\E");
		DataSegment segment = new DataSegment(ids[2], ids[0], ids[1]);
		segment.getAttributes().addAll(attributes);

		return new DataSegmentWithReferences(segment, referencedSegments);
	}

	private static Attribute createAttribute(Element attrElem)
		throws
		MalformedXMLException
	{
		String name = XMLHelper.getChildText(attrElem, "Name");
		AttributeType type = AttributeType.getFromString(XMLHelper.getChildText(attrElem,
				"DataType"));
		boolean mandatory = XMLHelper.getChildTextAsBoolean(attrElem, "Mandatory");
		boolean hasDefault = XMLHelper.getChildTextAsBoolean(attrElem, "HasDefault");
		AttributeValue defaultValue = null;
		// The default is parsed only when HasDefault reads as true, from DefaultValue/Attribute,
		// in the same shape as a message value.
		if (hasDefault)
			defaultValue = createAttributeValue(XMLHelper.getChild(
					XMLHelper.getChild(attrElem, "DefaultValue"),
					"Attribute"));

		return new Attribute(name, mandatory, type, defaultValue);
	}

	private static AttributeValue createAttributeValue(Element attrValueElem)
		throws
		MalformedXMLException
	{
		AttributeType type = AttributeType.getFromString(XMLHelper.getChildText(attrValueElem,
				"DataType"));
		// Only a case-insensitive "true" marks the value null; a null value is still created for
		// its type but never set, and then no Value element is needed.
		boolean isNull = XMLHelper.getChildTextAsBoolean(attrValueElem, "Null");
		AttributeValue attrValue = AttributeValue.createValue(type);
		if (!isNull)
		{
			String value = XMLHelper.getChildText(attrValueElem, "Value");
			attrValue.setValueFromString(value);
		}
		return attrValue;
	}

	// non-validating builder that does not resolve external entities or DTDs
	private static SAXBuilder createBuilder()
	{
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * Parses one document and builds the full message; the stream is closed in every case,
	 * including a parse failure, and JDOM parse errors are rethrown as MalformedXMLException.
	 */
	public static DataObjectMessage readDO(InputStream is)
		throws
		IOException,
		MalformedXMLException
	{
		LogUtil.getLogger().debug("Parsing DataObject from stream");
		try
		{
			SAXBuilder builder = createBuilder();
			Document doc = null;
			try
			{
				doc = builder.build(is);
			}
			catch (JDOMException e)
			{
				throw new MalformedXMLException(e);
			}

			return createDataObjectMessage(doc.getRootElement());
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	/**
	 * Reads the whole message through readDO and returns only its data format, dropping any parsed
	 * values; readDO closes the stream.
	 */
	public static DataObject readDataDefinition(InputStream is)
		throws
		IOException,
		MalformedXMLException
	{
		DataObjectMessage dataObject = ExecutionDataObjectFactory.readDO(is);
		if (dataObject != null)
		{
			return dataObject.getDataFormat();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same parsing and stream closing as readDO, but the root holds a list whose children are each
	 * one definition.
	 */
	public static List<DataObject> readDefinitions(InputStream is)
		throws
		IOException,
		MalformedXMLException
	{
		LogUtil.getLogger().debug("Parsing DataObject formats list");
		try
		{
			SAXBuilder builder = createBuilder();
			Document doc = null;
			try
			{
				doc = builder.build(is);

				Element rootElement = doc.getRootElement();

				return readDefinitions(rootElement);

			}
			catch (JDOMException e)
			{
				throw new MalformedXMLException(e);
			}

		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	/**
	 * Each child of the root is parsed as a DataFormat or DataWithSchema element and only its
	 * format is kept, in document order; a child with any other name throws MalformedXMLException
	 * and stops the whole read.
	 */
	public static List<DataObject> readDefinitions(Element rootElement)
		throws
		MalformedXMLException
	{
		List<DataObject> defs = new ArrayList<>();
		for (Element dataFormatElement: (List<Element>) rootElement.getChildren())
		{
			defs.add(createDataObjectMessage(dataFormatElement).getDataFormat());
		}
		return defs;
	}

}
