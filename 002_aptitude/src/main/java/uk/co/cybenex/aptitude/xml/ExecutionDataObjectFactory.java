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

/**
 * Factory responsible for parsing data objects and creating memory represantation of them.
 * 
 * @see DataObject
 */
public class ExecutionDataObjectFactory  {
	private static final String ELEM_DATA_WITH_SCHEMA = "DataWithSchema";
	private static final String ELEM_DATA_FORMAT = "DataFormat";
	private static final String ELEM_MESSAGES = "Messages";
	
	/**
	 * Creates data object message (data object definition along with values) from XML element
	 * 
	 * @param rootElement root element of document to parse.
	 * 
	 * @throws MalformedXMLException 
	 */
	private static DataObjectMessage createDataObjectMessage(Element rootElement) throws MalformedXMLException{
		// Stays null when only a format is given; that is what later chooses between reading
		// values and making an empty root instance.
		Element doDataElem = null;
		Element doDefElem = rootElement;
		// if data object is read from file it has two parts: data form and data
		if (rootElement.getName().equals(ELEM_DATA_WITH_SCHEMA)){ 
			doDefElem = XMLHelper.getChild(rootElement, ELEM_DATA_FORMAT);
			doDataElem = XMLHelper.getChild(rootElement, ELEM_MESSAGES);
		}
		else if ( ! rootElement.getName().equals(ELEM_DATA_FORMAT)){			
			// Only DataWithSchema or a bare DataFormat root is accepted; the exception names both
			// expected tags.
			throw new MalformedXMLException(ELEM_DATA_WITH_SCHEMA, ELEM_DATA_FORMAT, rootElement);
		}
		
		String name = XMLHelper.getChildText(doDefElem,"Name");
		String projectName =  XMLHelper.getChildText(doDefElem, "ProjectName");
		List<DataSegmentWithReferences> segmentsWR = new ArrayList<DataSegmentWithReferences>();
		// read segments definition
		for (Element segmentElem : XMLHelper.getChild(doDefElem, "Segments").getChildren()) {
			// The position in this list is the SegmentIndex that references use, so document order
			// must be kept.
			DataSegmentWithReferences segmentWR = createDataSegment(segmentElem);
			segmentsWR.add(segmentWR);
		}
		String rootSegmentName = XMLHelper.getChildText(XMLHelper.getChild(XMLHelper.getChild(doDefElem, "RootSegment"), "SegmentReference"),"Name");
		// RootSegment/SegmentReference is looked up a second time here; both lookups fail the same
		// way when it is missing.
		int rootSegmentIndex = XMLHelper.getChildTextAsInteger(XMLHelper.getChild(XMLHelper.getChild(doDefElem, "RootSegment"), "SegmentReference"), "SegmentIndex");
		
		String structureId = XMLHelper.getChildText(doDefElem, "StructureID");
		DataFormatId id = readDataFomratId(doDefElem);		

		DataSegmentReference rootReference = new DataSegmentReference(rootSegmentIndex, rootSegmentName);
		// Must run after every segment has been created, because references point to segments by
		// index anywhere in the list.
		DataSegment rootSegment = createHierarchy(segmentsWR,rootReference);
		DataObject dataFormat = new DataObject(name, projectName, rootSegment);
		dataFormat.setDataFormatId(id);
		dataFormat.setStructureId(structureId);
		
		List<DataSegmentValues> rootInstance = new ArrayList<DataSegmentValues>();
		// if there is segments values part (actual data)
		if (doDataElem != null){
			// Only the first Message/Batch/Records path is read; further Message or Batch siblings
			// are ignored.
			Element messageElem =  XMLHelper.getChild(XMLHelper.getChild(XMLHelper.getChild(doDataElem, "Message"), "Batch"), "Records");
			DataSegmentValues rootSegmentValues = new DataSegmentValues(rootSegment);
			// read segments values
			readSegments(rootSegmentValues, messageElem);
			rootInstance.add(rootSegmentValues);
		}
		// no values
		else{
			// The result holds exactly one root instance in both branches, so callers can always
			// take the first.
			rootInstance.add(new DataSegmentValues(dataFormat.getRootSegment()));
		}
		
		return new DataObjectMessage(dataFormat, rootInstance);
	}

	/**
	 * Links data segments into hierarchy using their references.
	 * 
	 * @param segmentsWR - list of DataSegmentsWithReferences with segments created and reference names and index specified.
	 * @param rootReference - reference pointing to root segment in hierarchy
	 * @throws MissingObjectReferenceException if there is no segment at root reference index
	 * @return root DataSegment with whole structure
	 */
	public static  DataSegment createHierarchy(List<DataSegmentWithReferences> segmentsWR, DataSegmentReference rootReference) throws MissingObjectReferenceException{
		// Tracks the position in the list so the root can be matched by index in the same pass.
		int i = 0;
		DataSegment rootSegment = null;
		// for each element in hierarchy update segment index to reference name map with real reference
		for (DataSegmentWithReferences segWR : segmentsWR) {
			for (DataSegmentReference ref : segWR.getReferences()) {
				// A SegmentIndex outside the list makes get throw IndexOutOfBoundsException rather
				// than MissingObjectReferenceException.
				segWR.getSegment().addSubSegment(ref.getReferenceName(),segmentsWR.get(ref.getSegmentIndex()).getSegment());
			}
			// update root
			if (i == rootReference.getSegmentIndex()){
				rootSegment = segWR.getSegment();
			}
			i++;
		}
		
		// this should never happen but...
		if (rootSegment == null){
			// Happens when the root index is negative or not below the list size, e.g. index 3
			// with three segments.
			throw new MissingObjectReferenceException(rootReference.getReferenceName());
		}
		
		return rootSegment;
	}
	
	/**
	 * Creates dataformat id from XML element. 
	 * 
	 * It is <code>StructureCheckList</code> element, child of <code>DataFormat</code>
	 * 
	 * @param doDefElem data format element
	 * 
	 * @throws MalformedXMLException if there is problem with structure of database object document
	 * 
	 * @see DataObject
	 * @see DataFormatId
	 */
	private static DataFormatId readDataFomratId(Element doDefElem) throws MalformedXMLException {
		List<DataObjectTurtleStep> steps = new ArrayList<DataObjectTurtleStep>();		
		for (Element stepElement : XMLHelper.getChild(doDefElem, "StructureCheckList").getChildren()) {
			// get step type
			TurtleStepType type = TurtleStepType.getByAlias(stepElement.getAttribute("Type").getValue());
			DataObjectTurtleStep step = new DataObjectTurtleStep(type);
			steps.add(step);
			// Each type reads its own attribute set; a type not listed here keeps only its type.
			switch (type) {
			case ROOT:
			case GO_DOWN:
				// ROOT and GO_DOWN take the full segment, project, object and id data, and a
				// missing attribute fails the parse.
				step.setReferenceIndex(XMLHelper.getAttributeValueAsInteger(stepElement, "ReferenceIndex"));
				step.setSegmentName(XMLHelper.getAttributeValueAsString(stepElement, "Segment"));
				step.setProjectName(XMLHelper.getAttributeValueAsString(stepElement, "Project"));
				step.setDataObjectName(XMLHelper.getAttributeValueAsString(stepElement, "DataObject"));
				step.setStructureId(XMLHelper.getAttributeValueAsString(stepElement, "Id"));					
				break;				
			case JUMP:
			case JUMP_LOOP:
				step.setSegmentName(XMLHelper.getAttributeValueAsString(stepElement, "Segment"));
				step.setReferenceIndex(XMLHelper.getAttributeValueAsInteger(stepElement, "ReferenceIndex"));
				// Jump steps carry only the segment, the reference index and the count of steps to
				// jump.
				step.setJumpStepsCnt(XMLHelper.getAttributeValueAsInteger(stepElement, "JumpStepsCount"));
			}
		}
		return new DataFormatId(steps);
	}

	/**
	 * Creates number of data segments. Each data segment contain real values of attributes and child segments.
	 * 
	 * @param current current DataSegmentValues to which child segments will be created.
	 * @param records XML element representing all messages of specified type read from XML.
	 * @throws MalformedXMLException 
	 */
	private static void readSegments(DataSegmentValues current, Element records) throws MalformedXMLException {
		int segValuesNo = 0;
		for (Element messageRecordElem : records.getChildren()) {
			// Each record receives its index in order, so the first record has index 0, the next 1
			// and so on.
			readSegments(current, segValuesNo++, messageRecordElem);
		}
	}

	/**
	 * Creates one data segment. Real values of attributes and child segments will be created.
	 * 
	 * @param parentSegmentValues segment to which child will be added.
	 * @param segValuesIndex index of segment values
	 * @param messageRecordElem XML element representing one data segment read from data file 
	 * @throws MalformedXMLException 
	 */
	private static void readSegments(DataSegmentValues parentSegmentValues, int segValuesIndex, Element messageRecordElem) throws MalformedXMLException {
		// Values is required on every record, even on one that only holds child batches.
		readAttributes(parentSegmentValues, segValuesIndex, XMLHelper.getChild(messageRecordElem, "Values"));
		// A record without Batches, or with an empty Batches element, is a leaf and is allowed.
		if (XMLHelper.hasChild(messageRecordElem, "Batches") && XMLHelper.hasChild(XMLHelper.getChild(messageRecordElem, "Batches"), "Batch")) {
			int segNo = 0;
			// The Nth Batch is matched to the Nth sub-segment by position, so batches must come in
			// the same order as sub-segment definitions; too few batches throws.
			for (DataSegment subSegment : parentSegmentValues.getSegmentDefinition().getSubSegments()) {
				// A Batch that has no Records child makes getChild return null and the loop below
				// throw NullPointerException.
				Element recordElement = XMLHelper.getChild(XMLHelper.getChild(messageRecordElem, "Batches"), "Batch", segNo).getChild("Records");
				int segDataNo = 0;
				for (Element subMsgElement : recordElement.getChildren()) {
					DataSegmentValues subSegmentValues = new DataSegmentValues(subSegment);
					readSegments(subSegmentValues, segDataNo++, subMsgElement);
					// Every child record is stored under its sub-segment's reference name, so one
					// name can hold many values.
					parentSegmentValues.addSegmentValues(parentSegmentValues.getSegmentDefinition().getReferenceNameByIndex(segNo), subSegmentValues);
				}
				segNo++;
			}
		}
	}
	
	/**
	 * Reads actual attibute values of data segment.
	 *  
	 * @param segment DataSegmentValues to which values will be added.
	 * @param segValuesIndex index of segment values
	 * @param valuesElem <code>Values</code> element  
	 * @throws MalformedXMLException 
	 */
	private static void readAttributes(DataSegmentValues segment, int segValuesIndex, Element valuesElem)
			throws MalformedXMLException {
		int attrNo = 0;
		for (Element attrValueElem : valuesElem.getChildren()) {
			AttributeValue value = createAttributeValue(attrValueElem);
			// Values are set by position, so the Nth value element fills the Nth attribute of the
			// definition.
			segment.setValue(attrNo++, value);
		}
	}

	/**
	 * Creates new <code>DataSegment</code>.
	 * 
	 * @param segElem <code>Segment</code> element XML element 
	 * @return new DataSegment
	 * @see DataSegment
	 * @throws MalformedXMLException 
	 */
	private static DataSegmentWithReferences createDataSegment(Element segElem) throws MalformedXMLException {			
		String name = XMLHelper.getChildText(segElem,"Name");		
		List<Attribute> attributes = new ArrayList<Attribute>();
		List<DataSegmentReference> referencedSegments = new ArrayList<DataSegmentReference>();
		
		for (Element attrElem : XMLHelper.getChild(segElem, "SegmentAttributes").getChildren()) {
			// Attribute order is kept; readAttributes later fills values by this same position.
			attributes.add(createAttribute(attrElem));
		}
		
		// SegmentReferences is optional; a segment without it has no children.
		if (XMLHelper.hasChild(segElem, "SegmentReferences")) {
			for (Element refSegmentElem : XMLHelper.getChild(segElem, "SegmentReferences").getChildren()) {				
				DataSegmentReference reference = new DataSegmentReference();
				reference.setReferenceName(XMLHelper.getChildText(refSegmentElem, "Name"));
				reference.setSegmentIndex(XMLHelper.getChildTextAsInteger(refSegmentElem, "SegmentIndex"));
				referencedSegments.add(reference);
			}
		}
		
		// segment name consists of three colon-separated parts
		String [] ids = name.split("\\Q:\\E");
		
		// The third part is passed first, then the first and the second; for "a:b:c" the arguments
		// are "c", "a", "b".
		DataSegment segment = new DataSegment(ids[2], ids[0], ids[1]);		
		segment.getAttributes().addAll(attributes);
				
		return new DataSegmentWithReferences(segment, referencedSegments);
	}

	/**
	 * Create attribute definition.
	 * 
	 * @param attrElem <code>Attribute</code> element form XML file  
	 * @throws MalformedXMLException 
	 */
	private static Attribute createAttribute(Element attrElem) throws MalformedXMLException {
		String name = XMLHelper.getChildText(attrElem, "Name");
		AttributeType type = AttributeType.getFromString(XMLHelper.getChildText(attrElem, "DataType"));
		// Boolean.valueOf is true only for "true" in any letter case, so any other text counts as
		// false.
		boolean mandatory = XMLHelper.getChildTextAsBoolean(attrElem, "Mandatory");
		boolean hasDefault = XMLHelper.getChildTextAsBoolean(attrElem, "HasDefault");
		AttributeValue defaultValue = null;
		
		if (hasDefault) {
			// The default value is parsed as a full attribute value element, including its own
			// DataType and Null flag.
			defaultValue = createAttributeValue(XMLHelper.getChild(XMLHelper.getChild(attrElem, "DefaultValue"), "Attribute"));   
		}
		return new Attribute(name, mandatory, type, defaultValue);
		
	}

	/**
	 * Create attribute value.
	 * 
	 * @param attrValueElem <code>Attribute</code> element from XML file 
	 * @throws MalformedXMLException 
	 */
	private static AttributeValue createAttributeValue(Element attrValueElem) throws MalformedXMLException {
		AttributeType type = AttributeType.getFromString(XMLHelper.getChildText(attrValueElem, "DataType"));
		// When Null is true, Value is never read and may be absent; the value keeps whatever
		// createValue set.
		boolean isNull = XMLHelper.getChildTextAsBoolean(attrValueElem, "Null");
		AttributeValue attrValue = AttributeValue.createValue(type);
		
		if ( ! isNull) {
			String value = XMLHelper.getChildText(attrValueElem	, "Value");			
			attrValue.setValueFromString(value);
		}
		
		return attrValue;
	}

	/**
	 * Reads data object (definition and actual values) from stream.
	 * 
	 * @return DataObjectMessage containing data object definition and actual values 
	 * @throws IOException
	 * @throws MalformedXMLException 
	 * @see DataObjectMessage
	 */
	public static DataObjectMessage readDO(InputStream is) throws IOException, MalformedXMLException {
		LogUtil.getLogger().debug("Parsing DataObject from stream");
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = null;
			try {				
				doc = builder.build(is);
			} catch (JDOMException e) {				
				// Parse errors are wrapped so that callers only deal with IOException and
				// MalformedXMLException.
				throw new MalformedXMLException(e);
			}		
			
			return createDataObjectMessage(doc.getRootElement());			
		}finally{
			if (is != null){
				// The stream is always closed here, even on failure, so callers must not reuse it
				// afterward.
				is.close();
			}
		}
	}
	
	/**
	 * Reads data object (only definition) from stream.
	 * 
	 * @param is stream
	 * @throws MalformedXMLException 
	 * @throws IOException 
	 */
	public static DataObject readDataDefinition(InputStream is) throws IOException, MalformedXMLException{
		
		// readDO never returns null in the shown code; the null check only guards against that.
		DataObjectMessage dataObject = readDO(is);
		if(dataObject != null)
			return dataObject.getDataFormat();
		return null;
	}  
	
	/**
	 * Reads list of data object formats from stream.
	 * 
	 * @param is stream
	 * @return list of data object formats (without instances)
	 * @throws IOException 
	 * @throws MalformedXMLException 
	 */
	public static List<DataObject> readDefinitions(InputStream is) throws IOException, MalformedXMLException{
		LogUtil.getLogger().debug("Parsing DataObject formats list");
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = null;
			try {				
				doc = builder.build(is);
				Element rootElement = doc.getRootElement();			
				// A MalformedXMLException raised while reading a format passes through this catch
				// unchanged, since only JDOMException is caught.
				return readDefinitions(rootElement);
			} catch (JDOMException e) {
				throw new MalformedXMLException(e);			
			}				
		}finally{
			if (is != null){
				is.close();
			}
		}
	}  
	
	/**
	 * Reads list of data object formats from children of the given element.
	 * 
	 * @param rootElement element containing data format elements
	 * @return list of data object formats (without instances)
	 * @throws MalformedXMLException 
	 */
	public static List<DataObject> readDefinitions(Element rootElement) throws MalformedXMLException{
		List<DataObject> defs = new ArrayList<DataObject>();
		for (Element dataFormatElement : rootElement.getChildren()) {
			// Each child is parsed as a full data object message, so a DataWithSchema child also
			// has its values read, then thrown away.
			defs.add(createDataObjectMessage(dataFormatElement).getDataFormat());
		}
		return defs;
	}
}
