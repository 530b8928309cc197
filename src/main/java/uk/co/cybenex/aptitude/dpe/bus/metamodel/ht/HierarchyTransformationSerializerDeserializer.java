/*
 * Converts a hierarchy transformation to and from an XML fragment made of a header element and a
 * body element, and records the project elements it references while reading. Reading wraps the
 * fragment in a synthetic root, takes the schema version from the namespace of the first child,
 * rejects versions above the supported one, then walks the header, the body, the segment links and
 * their procedure blocks, attributes and attribute links. The version lives in the shared
 * parsedVersion field, and every lookup passes getCurrentVersion() as its namespace, so the
 * version must be set before any parse or write step runs. Writing resets that field and always
 * emits the newest layout, with segment-link scalars as XML attributes. Rules, procedures and the
 * input and output data objects met while reading are appended to dependsOn, which getDependsOn
 * exposes read-only.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel.ht;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.AptitudeProjectElementReferenceSerializerDeserialzier;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.IXMLMetamodelDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.ProjectElementSerializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.XmlSerializationException;
import uk.co.cybenex.aptitude.dpe.metamodel.enrichmentschema.EnrichmentSchema;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.Attribute;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.AttributeLink;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.HierarchyTransformation;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.ProcedureBlock;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.ProcedureBlockMappingItem;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.SegmentLink;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.AttributeUpdateMode;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.SegmentMappingType;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.SegmentOperationType;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.TransformationMode;
import uk.co.cybenex.aptitude.dpe.metamodel.procedure.Procedure;
import uk.co.cybenex.aptitude.dpe.metamodel.rule.Rule;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.xml.XMLHelper;

public class HierarchyTransformationSerializerDeserializer extends
		ProjectElementSerializer<HierarchyTransformation> implements IXMLMetamodelDeserializer<HierarchyTransformation>
{
	/**
	 * Element and attribute names shared by the reader and the writer; renaming one changes the
	 * XML format and stops documents stored under the old name from being read.
	 */
	private static final String XML_CHECKED_FOR_EXECUTION = "CheckedForExecution";
	private static final String XML_DEFAULT_UPDATE_MODE = "DefaultUpdateMode";
	private static final String XML_TRANSFORMATION_MODE = "TransformationMode";
	private static final String XML_FORCE_COMPILATION = "ForceCompilation";
	private static final String XML_ENABLED_IN_WEB_SERVICE = "EnabledInWebService";
	private static final String XML_RULE = "Rule";
	private static final String XML_INPUT_ES_SELECTED_BLOCK = "InputESSelectedBlock";
	private static final String XML_INPUT_ENRICHMENT_SCHEMA = "InputEnrichmentSchema";
	private static final String XML_HIERARCHY_TRANSFORMATION = AptitudeProjectElementType.HIERARCHY_TRANSFORMATION
			.getName();
	private static final String XML_HTPROCEDURE_BLOCK_NAME = "HTProcedureBlockName";
	private static final String XML_ATTRIBUTE_LINK = "AttributeLink";
	private static final String XML_HTATTRIBUTE_LINK_COLLECTION = "HTAttributeLinkCollection";
	private static final String XML_DISABLE_AUTOMAPPING = "DisableAutomapping";
	private static final String XML_EXPRESSION = "Expression";
	private static final String XML_UPDATE_MODE = "UpdateMode";
	private static final String XML_ATTRIBUTE = "Attribute";
	private static final String XML_HRATTRIBUTE_COLLECTION = "HTAttributeCollection";
	private static final String XML_ATTRIBUTE_PATH = "AttributePath";
	private static final String XML_INPUT_OR_OUTPUT_NAME = "InputOrOutputName";
	private static final String XML_MAPPING_ITEM = "MappingItem";
	private static final String XML_OUTPUT_MAPPINGS = "OutputMappings";
	private static final String XML_INPUT_MAPPINGS = "InputMappings";
	private static final String XML_NAME = "Name";
	private static final String XML_PROCEDURE = "Procedure";
	private static final String XML_PROCEDURE_BLOCK = "ProcedureBlock";
	private static final String XML_Y = "Y";
	private static final String XML_HTPROCEDURE_BLOCK_COLLECTION = "HTProcedureBlockCollection";
	private static final String XML_PATH_TO = "PathTo";
	private static final String XML_PATH_FROM = "PathFrom";
	private static final String XML_FILTERING_ATTRIBUTE_PATH = "FilteringAttributePath";
	private static final String XML_FILTERING_EXPRESSION = "FilteringExpression";
	private static final String XML_IS_RECURSIVE = "IsRecursive";
	private static final String XML_IS_AUTOMAPPING = "IsAutomapping";
	private static final String XML_OPERATION_TYPE = "OperationType";
	private static final String XML_MAPPING_TYPE = "MappingType";
	private static final String XML_SEGMENT_LINK = "SegmentLink";
	private static final String XML_HTSEGMENT_LINK_COLLECTION = "HTSegmentLinkCollection";
	private static final String XML_OUTPUT_DATA_OBJECT = "OutputDataObject";
	private static final String XML_INPUT_DATA_OBJECT = "InputDataObject";
	private static final String XML_DESCRIPTION = "Description";
	private static final String XML_BATCH_MODE = "BatchMode";
	private static final String XML_DYNAMIC_MODE = "DynamicMode";

	/**
	 * Entity name passed with the version number to getVersion to build the namespace URI for this
	 * element type.
	 */
	private static final String ENTITY_NAME = "TransformationNode";
	/**
	 * Newest layout this class reads and the only one it writes; deserialize rejects any parsed
	 * version above it.
	 */
	private static final int CURRENT_VERSION = 7;
	
	/**
	 * Starts at CURRENT_VERSION. A deserialize sets it to the parsed version; serialize sets it back
	 * to CURRENT_VERSION, as it always writes the current (version-6) layout.
	 */
	private int parsedVersion = CURRENT_VERSION;
	
	/**
	 * Builds the namespace URI for the version held in parsedVersion; every child lookup and
	 * creation below uses it, so a wrong version makes the lookups search the wrong namespace.
	 */
	private String getCurrentVersion() {
		return getVersion(ENTITY_NAME, parsedVersion);
	}

	/**
	 * Referenced project elements collected while reading; the parse methods append to it as
	 * references are found, so it holds entries from every deserialize call made on this instance.
	 */
	private List<AptitudeProjectElement> dependsOn = new ArrayList<AptitudeProjectElement>();

	@Override
	public void deserialize(HierarchyTransformation ht, String xmlData)
			throws XmlSerializationException
	{
		// Header and body arrive as sibling top-level elements, so the fragment is wrapped in a
		// root element named after the element type to give the parser a single document root.
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(XML_HIERARCHY_TRANSFORMATION).append(">")
				.append(xmlData).append("</").append(
						XML_HIERARCHY_TRANSFORMATION).append(">");
		// A non-validating parser; the structure is checked only by the XMLHelper lookups that
		// follow.
		SAXBuilder builder = new SAXBuilder(false);
		Document document;
		try {
			document = builder.build(new StringReader(sb.toString()));
			
			@SuppressWarnings("unchecked")
			List<Element> elements = document.getRootElement().getChildren();
			// The namespace URI of the first child decides the version; if the fragment has no
			// elements, parsedVersion keeps whatever value this instance last held.
			if (!elements.isEmpty()) {
				parsedVersion = super.parseVersionNamespace(elements.get(0).getNamespaceURI(), ENTITY_NAME);
			}
			
			// A version of 8 fails here against CURRENT_VERSION 7, while versions 1 to 7 go on to
			// the layout-specific readers.
			if (parsedVersion > CURRENT_VERSION){
				throw new XmlSerializationException("Current Hierarchy Transformation version (" + parsedVersion + ") does not match supported version (" + CURRENT_VERSION + ").");
			}
			
			// Header and body are both fetched as required children of the synthetic root, in the
			// namespace of the version just parsed.
			parseHeader(
					XMLHelper.getChild(document.getRootElement(),
							XML_ELEMENT_BODY_HEADER,getCurrentVersion()), ht) ;
			parseBody(XMLHelper.getChild(document.getRootElement(),
					XML_ELEMENT_BODY, getCurrentVersion()), ht);
		} catch (JDOMException e) {
			// JDOM, IO and malformed-XML failures all surface to callers as
			// XmlSerializationException.
			throw new XmlSerializationException(e);
		} catch (IOException e) {
			throw new XmlSerializationException(e);	
		} catch (MalformedXMLException e) {
			throw new XmlSerializationException(e);
		}
	}

	/**
	 * Creates the empty target object from the id through the reference helper, then fills it with
	 * the instance deserialize, so the same version rules and dependency recording apply.
	 */
	@Override
	public HierarchyTransformation deserialize(String xmlData,
			AptitudeProjectElementId id) throws XmlSerializationException {
		HierarchyTransformation ht = AptitudeProjectElementReferenceSerializerDeserialzier
				.<HierarchyTransformation>createFromId(id);
		deserialize(ht,xmlData);
		return ht;
	}

	/**
	 * The four flags are read as required children; CheckedForExecution is optional, so when it is
	 * absent the transformation's executable flag keeps the value it had when passed in.
	 */
	private void parseHeader(Element headerElement, HierarchyTransformation ht) throws MalformedXMLException
	{
		ht.setForceCompilation(XMLHelper.getChildTextAsBoolean(headerElement, XML_FORCE_COMPILATION, getCurrentVersion()));
		ht.setDynamic(XMLHelper.getChildTextAsBoolean(headerElement, XML_DYNAMIC_MODE, getCurrentVersion()));
		ht.setBatchMode(XMLHelper.getChildTextAsBoolean(headerElement, XML_BATCH_MODE, getCurrentVersion()));
		ht.setEnabledInWebService(XMLHelper.getChildTextAsBoolean(headerElement, XML_ENABLED_IN_WEB_SERVICE, getCurrentVersion()));
		if(XMLHelper.hasChild(headerElement, XML_CHECKED_FOR_EXECUTION, getCurrentVersion())) {
			ht.setExecutable(XMLHelper.getChildTextAsBoolean(headerElement, XML_CHECKED_FOR_EXECUTION, getCurrentVersion()));
		}
		
	}

	/**
	 * Reads the description, the input and output data object references and the transformation
	 * mode, then the segment links. The mode text goes through TransformationMode.valueOf, so a
	 * name that matches no constant throws IllegalArgumentException rather than
	 * XmlSerializationException. The two data objects are added to dependsOn only after the
	 * segment links are parsed, so they come after any rules and procedures in the list.
	 */
	private void parseBody(Element bodyElement, HierarchyTransformation ht)
			throws MalformedXMLException, XmlSerializationException
	{
		ht.setDescription(XMLHelper.getChildText(bodyElement,XML_DESCRIPTION, getCurrentVersion()));
		Element inputDoElement = XMLHelper.getChild(bodyElement,
				XML_INPUT_DATA_OBJECT, getCurrentVersion());
		Element outputDoElement = XMLHelper.getChild(bodyElement,
				XML_OUTPUT_DATA_OBJECT, getCurrentVersion());

		DataObject inputDataObject = AptitudeProjectElementReferenceSerializerDeserialzier
				.<DataObject> deserializeReference(inputDoElement, getCurrentVersion());

		DataObject outputDataObject = AptitudeProjectElementReferenceSerializerDeserialzier
				.<DataObject> deserializeReference(outputDoElement, getCurrentVersion());

		ht.setInput(inputDataObject);
		ht.setOutput(outputDataObject);
		ht.setTransformationMode(TransformationMode.valueOf(XMLHelper
				.getChildText(bodyElement, XML_TRANSFORMATION_MODE, getCurrentVersion())));

		parseSegmentsLinks(XMLHelper.getChild(bodyElement,
				XML_HTSEGMENT_LINK_COLLECTION, getCurrentVersion()), ht);
		dependsOn.add(inputDataObject);
		dependsOn.add(outputDataObject);
	}

	private void parseSegmentsLinks(Element segmentsLinksElement,
			HierarchyTransformation ht) throws MalformedXMLException,
			XmlSerializationException
	{	
		// Only SegmentLink children in the current version namespace are visited; an empty
		// collection adds nothing and passes for any version, even one that no case below matches.
		for(Element segmentLinkElement : (List<Element>)segmentsLinksElement.getChildren(XML_SEGMENT_LINK, Namespace.getNamespace(getCurrentVersion()))) {
			SegmentLink segmentLink = null;
			// Picks the reader by layout: version 1 uses the v1 reader, versions 2 to 5 share the
			// v2 reader, and versions 6 and 7 read the attribute-based layout; for example, a
			// parsed version of 4 falls through to parseSegmentLink_v2. A version outside 1 to 7
			// leaves segmentLink null.
			switch (parsedVersion){
			case 1:
				segmentLink = parseSegmentLink_v1(segmentLinkElement);
				break;
			case 2:
				segmentLink =  parseSegmentLink_v2(segmentLinkElement);
				break;
			case 3:
			case 4:
			case 5:
				segmentLink = parseSegmentLink_v2(segmentLinkElement);
				break;
			case 6:
			case 7:
				segmentLink = parseSegmentLink_v6(segmentLinkElement);
				break;
			}
			// A null result means no case matched, so the whole read fails instead of silently
			// dropping the link.
			if (segmentLink != null) {
				ht.getSegmentsLinks().add(segmentLink);
			} else {
				throw new XmlSerializationException("Could not parse HT's segment links of version " + parsedVersion);
			}
		}
	}

	/**
	 * Version-1 layout, with every scalar as a child element and every collection required. It
	 * reads the same fields as the v2 reader except DefaultUpdateMode, which has no element in
	 * this layout, so the segment link keeps its own value for that field.
	 */
	private SegmentLink parseSegmentLink_v1(Element segmentLinkElement)
			throws MalformedXMLException, XmlSerializationException
	{
		SegmentLink segmentLink = new SegmentLink();
		segmentLink.setMappingType(SegmentMappingType.valueOf(XMLHelper
				.getChildText(segmentLinkElement, XML_MAPPING_TYPE, getCurrentVersion())));
		segmentLink.setOperationType(SegmentOperationType.valueOf(XMLHelper
				.getChildText(segmentLinkElement, XML_OPERATION_TYPE, getCurrentVersion())));
		Rule rule = AptitudeProjectElementReferenceSerializerDeserialzier
				.<Rule> deserializeReference(XMLHelper.getChild(
						segmentLinkElement, XML_RULE, getCurrentVersion()), getCurrentVersion());
		// A rule reference whose id name is null or empty means the link has no rule: the link's
		// rule stays unset and nothing is added to dependsOn.
		if (!(rule.getId().getName() == null || ""
				.equals(rule.getId().getName()))) {
			segmentLink.setRule(rule);
			dependsOn.add(rule);
		}
		segmentLink.setAutomapping(XMLHelper.getChildTextAsBoolean(
				segmentLinkElement, XML_IS_AUTOMAPPING, getCurrentVersion()));
		segmentLink.setRecursive(XMLHelper.getChildTextAsBoolean(
				segmentLinkElement, XML_IS_RECURSIVE, getCurrentVersion()));
		segmentLink.setFilteringExpression(XMLHelper.getChildText(
				segmentLinkElement, XML_FILTERING_EXPRESSION, getCurrentVersion()));
		// Each FilteringAttributePath child adds its text to the list in document order; with no
		// such children the list is left as it was.
		for(Element fltrAttrPathElement : (List<Element>)segmentLinkElement.getChildren(XML_FILTERING_ATTRIBUTE_PATH, Namespace.getNamespace(getCurrentVersion()))) {
			segmentLink.getFilteringAttributePaths().add(fltrAttrPathElement.getText());
		}
		segmentLink.setPathFrom(XMLHelper.getChildText(segmentLinkElement,
				XML_PATH_FROM, getCurrentVersion()));
		segmentLink.setPathTo(XMLHelper.getChildText(segmentLinkElement,
				XML_PATH_TO, getCurrentVersion()));

		// The three collection elements are fetched with getChild and must exist in this layout,
		// unlike in the v6 reader, which checks for each one first.
		parseProcedureBlocks(XMLHelper.getChild(segmentLinkElement,
				XML_HTPROCEDURE_BLOCK_COLLECTION, getCurrentVersion()), segmentLink
				.getProcedureBlocks());

		parseAttributes(XMLHelper.getChild(segmentLinkElement,
				XML_HRATTRIBUTE_COLLECTION, getCurrentVersion()),
				segmentLink.getAttributes());
		parseAttributeLinks(XMLHelper.getChild(segmentLinkElement,
				XML_HTATTRIBUTE_LINK_COLLECTION, getCurrentVersion()),
				segmentLink.getAttributesLinks());
		return segmentLink;

	}

	/**
	 * Layout for versions 2 to 5; it is identical to the v1 reader except that DefaultUpdateMode
	 * is also read, as a required child converted with AttributeUpdateMode.valueOf.
	 */
	private SegmentLink parseSegmentLink_v2(Element segmentLinkElement)
			throws MalformedXMLException, XmlSerializationException
	{
		SegmentLink segmentLink = new SegmentLink();
		segmentLink.setMappingType(SegmentMappingType.valueOf(XMLHelper
				.getChildText(segmentLinkElement, XML_MAPPING_TYPE, getCurrentVersion())));
		segmentLink.setOperationType(SegmentOperationType.valueOf(XMLHelper
				.getChildText(segmentLinkElement, XML_OPERATION_TYPE, getCurrentVersion())));
		segmentLink.setDefaultUpdateMode(AttributeUpdateMode.valueOf(XMLHelper
				.getChildText(segmentLinkElement, XML_DEFAULT_UPDATE_MODE, getCurrentVersion())));
		Rule rule = AptitudeProjectElementReferenceSerializerDeserialzier
				.<Rule> deserializeReference(XMLHelper.getChild(
						segmentLinkElement, XML_RULE, getCurrentVersion()), getCurrentVersion());
		if (!(rule.getId().getName() == null || ""
				.equals(rule.getId().getName()))) {
			segmentLink.setRule(rule);
			dependsOn.add(rule);
		}
		segmentLink.setAutomapping(XMLHelper.getChildTextAsBoolean(
				segmentLinkElement, XML_IS_AUTOMAPPING, getCurrentVersion()));
		segmentLink.setRecursive(XMLHelper.getChildTextAsBoolean(
				segmentLinkElement, XML_IS_RECURSIVE, getCurrentVersion()));
		segmentLink.setFilteringExpression(XMLHelper.getChildText(
				segmentLinkElement, XML_FILTERING_EXPRESSION, getCurrentVersion()));
		for(Element fltrAttrPathElement : (List<Element>)segmentLinkElement.getChildren(XML_FILTERING_ATTRIBUTE_PATH, Namespace.getNamespace(getCurrentVersion()))) {
			segmentLink.getFilteringAttributePaths().add(fltrAttrPathElement.getText());
		}
		segmentLink.setPathFrom(XMLHelper.getChildText(segmentLinkElement,
				XML_PATH_FROM, getCurrentVersion()));
		segmentLink.setPathTo(XMLHelper.getChildText(segmentLinkElement,
				XML_PATH_TO, getCurrentVersion()));

		parseProcedureBlocks(XMLHelper.getChild(segmentLinkElement,
				XML_HTPROCEDURE_BLOCK_COLLECTION, getCurrentVersion()), segmentLink
				.getProcedureBlocks());

		parseAttributes(XMLHelper.getChild(segmentLinkElement,
				XML_HRATTRIBUTE_COLLECTION, getCurrentVersion()),
				segmentLink.getAttributes());
		parseAttributeLinks(XMLHelper.getChild(segmentLinkElement,
				XML_HTATTRIBUTE_LINK_COLLECTION, getCurrentVersion()),
				segmentLink.getAttributesLinks());
		return segmentLink;

	}

	/**
	 * Layout for versions 6 and 7, the one the writer produces. Path, mapping type, operation
	 * type, default update mode and the two flags are XML attributes with fallbacks: a missing
	 * MappingType becomes ATTRIBUTE, OperationType becomes INSERTION, DefaultUpdateMode becomes
	 * FIRST, both flags become false, and absent paths become empty strings. The remaining parts
	 * are child elements, each read only when present.
	 */
	private SegmentLink parseSegmentLink_v6(Element segmentLinkElement)
			throws MalformedXMLException, XmlSerializationException
	{
		SegmentLink segmentLink = new SegmentLink();
		segmentLink.setPathFrom(XMLHelper.tryGetAttributeValueAsString(segmentLinkElement, XML_PATH_FROM, ""));
		segmentLink.setPathTo(XMLHelper.tryGetAttributeValueAsString(segmentLinkElement, XML_PATH_TO, ""));
		segmentLink.setMappingType(SegmentMappingType.valueOf(
				XMLHelper.tryGetAttributeValueAsString(segmentLinkElement, XML_MAPPING_TYPE, "ATTRIBUTE")));
		segmentLink.setOperationType(SegmentOperationType.valueOf(
				XMLHelper.tryGetAttributeValueAsString(segmentLinkElement, XML_OPERATION_TYPE, "INSERTION")));
		segmentLink.setDefaultUpdateMode(AttributeUpdateMode.valueOf(
				XMLHelper.tryGetAttributeValueAsString(segmentLinkElement, XML_DEFAULT_UPDATE_MODE, "FIRST")));
		segmentLink.setAutomapping(XMLHelper.tryGetAttributeValueAsBoolean(
				segmentLinkElement, XML_IS_AUTOMAPPING, false));
		segmentLink.setRecursive(XMLHelper.tryGetAttributeValueAsBoolean(
				segmentLinkElement, XML_IS_RECURSIVE, false));
		
		//Optional elements
		if(XMLHelper.hasChild(segmentLinkElement, XML_RULE, getCurrentVersion())){
			// Reached only when a Rule child exists, which matches the writer skipping that
			// element for links without a rule; the name check below still drops a reference with
			// an empty name.
			Rule rule = AptitudeProjectElementReferenceSerializerDeserialzier.<Rule> deserializeReference(
												XMLHelper.getChild(
														segmentLinkElement, XML_RULE, getCurrentVersion()), getCurrentVersion());
			if (!(rule.getId().getName() == null || ""
					.equals(rule.getId().getName()))) {
				segmentLink.setRule(rule);
				dependsOn.add(rule);
			}
		}
		// The writer omits FilteringExpression when it is null or empty, so an absent element
		// leaves the link's expression untouched.
		if(XMLHelper.hasChild(segmentLinkElement, XML_FILTERING_EXPRESSION, getCurrentVersion())) {
			segmentLink.setFilteringExpression(
					XMLHelper.getChildText(segmentLinkElement, XML_FILTERING_EXPRESSION, getCurrentVersion()));
		}
		for(Element fltrAttrPathElement : (List<Element>)segmentLinkElement.getChildren(XML_FILTERING_ATTRIBUTE_PATH, Namespace.getNamespace(getCurrentVersion()))) {
			segmentLink.getFilteringAttributePaths().add(fltrAttrPathElement.getText());
		}
		
		// A missing collection leaves the corresponding list on the link untouched instead of
		// failing the read.
		if(XMLHelper.hasChild(segmentLinkElement, XML_HTPROCEDURE_BLOCK_COLLECTION, getCurrentVersion())) {
			parseProcedureBlocks(XMLHelper.getChild(segmentLinkElement,
					XML_HTPROCEDURE_BLOCK_COLLECTION, getCurrentVersion()), segmentLink.getProcedureBlocks());
		}
		if(XMLHelper.hasChild(segmentLinkElement, XML_HRATTRIBUTE_COLLECTION, getCurrentVersion())) {
			parseAttributes(XMLHelper.getChild(segmentLinkElement,
					XML_HRATTRIBUTE_COLLECTION, getCurrentVersion()), segmentLink.getAttributes());
		}
		if(XMLHelper.hasChild(segmentLinkElement, XML_HTATTRIBUTE_LINK_COLLECTION, getCurrentVersion())) {
			parseAttributeLinks(XMLHelper.getChild(segmentLinkElement,
					XML_HTATTRIBUTE_LINK_COLLECTION, getCurrentVersion()), segmentLink.getAttributesLinks());
		}
		
		return segmentLink;

	}

	/**
	 * Each AttributeLink child becomes one link built from three XML attributes, with an empty
	 * string for any attribute that is missing.
	 */
	private void parseAttributeLinks(Element attributeLinksElement,
			List<AttributeLink> attributeLinks) throws MalformedXMLException
	{
		for(Element attributeLinkElement : (List<Element>)attributeLinksElement.getChildren(XML_ATTRIBUTE_LINK, Namespace.getNamespace(getCurrentVersion()))) {
			AttributeLink link = new AttributeLink();
			link.setPathFrom(XMLHelper.tryGetAttributeValueAsString(attributeLinkElement, XML_PATH_FROM, ""));
			link.setPathTo(XMLHelper.tryGetAttributeValueAsString(attributeLinkElement, XML_PATH_TO, ""));
			link.setProcedureBlockName(XMLHelper.tryGetAttributeValueAsString(attributeLinkElement, XML_HTPROCEDURE_BLOCK_NAME, ""));
			attributeLinks.add(link);
		}
	}

	/**
	 * Each Attribute child gives one Attribute: PathTo, UpdateMode (default FIRST) and
	 * DisableAutomapping (default false) come from XML attributes, Expression is a required child,
	 * and each PathFrom child adds one source path. The object is added to the list before its
	 * fields are set, which is harmless because the list holds the same reference.
	 */
	private void parseAttributes(Element attributesElement,
			List<Attribute> attributes) throws MalformedXMLException
	{
		for(Element attributeElement : (List<Element>)attributesElement.getChildren(XML_ATTRIBUTE, Namespace.getNamespace(getCurrentVersion()))) {
			Attribute attribute = new Attribute();
			attributes.add(attribute);
			attribute.setPathTo(XMLHelper.tryGetAttributeValueAsString(attributeElement, XML_PATH_TO, ""));
			attribute.setUpdateMode(AttributeUpdateMode.valueOf(
					XMLHelper.tryGetAttributeValueAsString(attributeElement, XML_UPDATE_MODE, "FIRST")));
			attribute.setAutomappingDisabled(XMLHelper.tryGetAttributeValueAsBoolean(attributeElement, XML_DISABLE_AUTOMAPPING, false));
			attribute.setExpression(XMLHelper.getChildText(attributeElement, XML_EXPRESSION, getCurrentVersion()));
			for(Element pathFromElement : (List<Element>)attributeElement.getChildren(XML_PATH_FROM, Namespace.getNamespace(getCurrentVersion()))) {
				attribute.getPathsFrom().add(pathFromElement.getText());
			}
			
		}
	}

	/**
	 * Parses each ProcedureBlock child in document order and appends the result, so block order is
	 * kept.
	 */
	private void parseProcedureBlocks(Element procBlockCollElement,
			List<ProcedureBlock> procedureBlocks) throws MalformedXMLException,
			XmlSerializationException
	{
		for(Element procedureBlockElement : (List<Element>)procBlockCollElement.getChildren(XML_PROCEDURE_BLOCK, Namespace.getNamespace(getCurrentVersion()))) {
			procedureBlocks.add(parseProcedureBlock(procedureBlockElement));
		}
	}

	/**
	 * Reads Y as an integer, then the procedure reference, the block name and the input and output
	 * mapping collections, all as required children. Unlike rules, the procedure reference is
	 * added to dependsOn without any name check.
	 */
	private ProcedureBlock parseProcedureBlock(Element procedureBlockElement)
			throws MalformedXMLException, XmlSerializationException
	{
		ProcedureBlock procedureBlock = new ProcedureBlock();
		procedureBlock.setY(XMLHelper.getChildTextAsInteger(
				procedureBlockElement, XML_Y, getCurrentVersion()));

		Procedure procedure = AptitudeProjectElementReferenceSerializerDeserialzier
				.<Procedure> deserializeReference(XMLHelper.getChild(
						procedureBlockElement, XML_PROCEDURE, getCurrentVersion()), getCurrentVersion());
		procedureBlock.setProcedure(procedure);
		dependsOn.add(procedure);
		procedureBlock.setName(XMLHelper.getChildText(procedureBlockElement,
				XML_NAME, getCurrentVersion()));
		parseProcedureBlockMappingItem(XMLHelper.getChild(
				procedureBlockElement, XML_INPUT_MAPPINGS, getCurrentVersion()),
				procedureBlock.getInputMappings());
		parseProcedureBlockMappingItem(XMLHelper.getChild(
				procedureBlockElement, XML_OUTPUT_MAPPINGS, getCurrentVersion()),
				procedureBlock.getOutputMappings());
		return procedureBlock;
	}

	/**
	 * Used for both InputMappings and OutputMappings: each MappingItem pairs the procedure-side
	 * name from InputOrOutputName with the data object path from AttributePath.
	 */
	private void parseProcedureBlockMappingItem(
			Element mappingCollectionElement,
			List<ProcedureBlockMappingItem> mappings) throws MalformedXMLException
	{
		for(Element mappingElement : (List<Element>)mappingCollectionElement.getChildren(XML_MAPPING_ITEM, Namespace.getNamespace(getCurrentVersion()))) {
			ProcedureBlockMappingItem item = new ProcedureBlockMappingItem();
			item.setProcedureAttribute(XMLHelper.getChildText(mappingElement,
					XML_INPUT_OR_OUTPUT_NAME, getCurrentVersion()));
			item.setDataObjectAttribute(XMLHelper.getChildText(mappingElement,
					XML_ATTRIBUTE_PATH, getCurrentVersion()));
			mappings.add(item);
		}
	}

	/**
	 * Resets parsedVersion to CURRENT_VERSION first, so that getCurrentVersion(), used for the
	 * header, the body and every reference, yields the newest namespace even if this instance last
	 * read an older document. The root sits in the wrapper namespace and holds the header followed
	 * by the body.
	 */
	@Override
	public Element serializeToXmlElement(HierarchyTransformation ht)
			throws XmlSerializationException
	{
		
		parsedVersion = CURRENT_VERSION;
		Element rootElement = new Element(XML_ELEMENT_BODY_WRAPPER, Namespace.getNamespace(XML_PE_BODY_WRAPPER_NS));
		Element headerElement = XMLHelper.createChild(rootElement,
				XML_ELEMENT_BODY_HEADER,getCurrentVersion());
		serializeHeader(headerElement, ht);
		Element bodyElement = XMLHelper.createChild(rootElement,
				XML_ELEMENT_BODY, getCurrentVersion());
		serializeBody(bodyElement, ht);
		return rootElement;
		
		
	}

	/**
	 * Builds the element tree with serializeToXmlElement, so it shares that method's version
	 * reset, and turns the tree into text with the inherited convertToString.
	 */
	@Override
	public String serialize(HierarchyTransformation element)
			throws XmlSerializationException
	{
		return convertToString(serializeToXmlElement(element));
	}

	/**
	 * Writes all five flags, including CheckedForExecution, which the reader treats as optional.
	 */
	private void serializeHeader(Element headerElement, HierarchyTransformation ht)
	{
		XMLHelper.createChildWithText(headerElement,
				XML_FORCE_COMPILATION, ht.isForceCompilation());
		XMLHelper.createChildWithText(headerElement,
				XML_DYNAMIC_MODE, ht.isDynamic());
		XMLHelper.createChildWithText(headerElement,
				XML_BATCH_MODE, ht.isBatchMode());
		XMLHelper.createChildWithText(headerElement, XML_CHECKED_FOR_EXECUTION, ht.isExecutable());
		XMLHelper.createChildWithText(headerElement, XML_ENABLED_IN_WEB_SERVICE, ht.isEnanledInWebService());
	}

	/**
	 * Writes the body in this order: description, input data object, enrichment schema, selected
	 * block, output data object, transformation mode and segment links. The enrichment schema
	 * element always references a newly created EnrichmentSchema and the selected block element is
	 * left empty; parseBody reads neither of them.
	 */
	private void serializeBody(Element bodyElement, HierarchyTransformation ht)
			throws XmlSerializationException
	{
		XMLHelper.createChildWithText(bodyElement, XML_DESCRIPTION,
				ht.getDescription());
		Element inputDoElement = XMLHelper.createChild(bodyElement,
				XML_INPUT_DATA_OBJECT);
		inputDoElement
				.addContent(AptitudeProjectElementReferenceSerializerDeserialzier
						.serializeReference(ht.getInput(), getCurrentVersion()));
		Element inputESchemaElement = XMLHelper.createChild(bodyElement,
				XML_INPUT_ENRICHMENT_SCHEMA);
		inputESchemaElement
				.addContent(AptitudeProjectElementReferenceSerializerDeserialzier
						.serializeReference(new EnrichmentSchema(), getCurrentVersion()));
		XMLHelper
				.createChild(bodyElement, XML_INPUT_ES_SELECTED_BLOCK);
		Element outputDoElement = XMLHelper.createChild(bodyElement,
				XML_OUTPUT_DATA_OBJECT);
		outputDoElement
				.addContent(AptitudeProjectElementReferenceSerializerDeserialzier
						.serializeReference(ht.getOutput(), getCurrentVersion()));

		// Written with toString and read back with TransformationMode.valueOf, so the two stay in
		// step only while the enum's toString returns the constant name.
		XMLHelper.createChildWithText(bodyElement, XML_TRANSFORMATION_MODE, ht
				.getTransformationMode().toString());

		Element segmentsLinksElement = XMLHelper.createChild(bodyElement,
				XML_HTSEGMENT_LINK_COLLECTION);
		serializeSegmentsLinks(segmentsLinksElement, ht.getSegmentsLinks());
	}

	/**
	 * Creates one SegmentLink element per link, in list order; the overload below fills each one.
	 */
	private void serializeSegmentsLinks(Element segmentsLinksElement,
			List<SegmentLink> segmentsLinks) throws XmlSerializationException
	{
		for(SegmentLink link : segmentsLinks) {
			serializeSegmentsLinks(XMLHelper.createChild(segmentsLinksElement, XML_SEGMENT_LINK), link);
		}
	}

	/**
	 * Writes the attribute-based layout that parseSegmentLink_v6 reads: scalars as XML attributes,
	 * then optional Rule and FilteringExpression children, the filtering paths and the three
	 * collections. The collections are always created, even when empty, and their order here
	 * differs from the read order, which does not matter because the reader looks each one up by
	 * name.
	 */
	private void serializeSegmentsLinks(Element segmentLinkElement,
			SegmentLink link) throws XmlSerializationException
	{
		
		segmentLinkElement.setAttribute(XML_PATH_FROM, link.getPathFrom());
		segmentLinkElement.setAttribute(XML_PATH_TO, link.getPathTo());
		segmentLinkElement.setAttribute(XML_MAPPING_TYPE, link.getMappingType().toString());
		segmentLinkElement.setAttribute(XML_OPERATION_TYPE, link.getOperationType().toString());
		segmentLinkElement.setAttribute(XML_DEFAULT_UPDATE_MODE, link.getDefaultUpdateMode().toString());
		segmentLinkElement.setAttribute(XML_IS_AUTOMAPPING, Boolean.toString(link.isAutomapping()));
		segmentLinkElement.setAttribute(XML_IS_RECURSIVE, Boolean.toString(link.isRecursive()));
		// A rule is written only when present with a non-null id name; a rule whose name is empty
		// still gets a Rule element here, which the reader then drops through its empty-name
		// check.
		if (link.getRule() != null && link.getRule().getId().getName() != null) {
			Element ruleElement = XMLHelper.createChild(segmentLinkElement, XML_RULE);
			ruleElement.addContent(AptitudeProjectElementReferenceSerializerDeserialzier.serializeReference(link.getRule(), getCurrentVersion()));
		}
		// Skipped when null or empty, so on reading, the hasChild check leaves the expression
		// unset for such links.
		if (link.getFilteringExpression() != null && link.getFilteringExpression().length() > 0 )	{
			XMLHelper.createChildWithText(segmentLinkElement, XML_FILTERING_EXPRESSION, link.getFilteringExpression());
		}
		for(String path : link.getFilteringAttributePaths()) {
			XMLHelper.createChildWithText(segmentLinkElement, XML_FILTERING_ATTRIBUTE_PATH , path);
		}
		
		serializeAttributesLinks(XMLHelper.createChild(segmentLinkElement,
				XML_HTATTRIBUTE_LINK_COLLECTION), link.getAttributesLinks());
		serializeAttributes(XMLHelper.createChild(segmentLinkElement,
				XML_HRATTRIBUTE_COLLECTION), link.getAttributes());
		serializeProcedureBlocks(XMLHelper.createChild(segmentLinkElement,
				XML_HTPROCEDURE_BLOCK_COLLECTION), link.getProcedureBlocks());
		
	}

	/**
	 * Each block is written with Y, Procedure, Name, InputMappings and OutputMappings, the
	 * children parseProcedureBlock requires; Y goes through String.valueOf, so a value of 120 is
	 * stored as the text 120 and read back with getChildTextAsInteger.
	 */
	private void serializeProcedureBlocks(Element procedureBlocksElement,
			List<ProcedureBlock> procedureBlocks)
			throws XmlSerializationException
	{
		for(ProcedureBlock block : procedureBlocks) {
			Element procedureBlockElement = XMLHelper.createChild(procedureBlocksElement, XML_PROCEDURE_BLOCK);
			XMLHelper.createChildWithText(procedureBlockElement, XML_Y, String.valueOf(block.getY()));
			Element procedureElement = XMLHelper.createChild(procedureBlockElement, XML_PROCEDURE);
			procedureElement.addContent(AptitudeProjectElementReferenceSerializerDeserialzier.serializeReference(block.getProcedure(), getCurrentVersion()));
			XMLHelper.createChildWithText(procedureBlockElement, XML_NAME, block.getName());
			serializeProcedureBlockMappings(XMLHelper.createChild(procedureBlockElement, XML_INPUT_MAPPINGS), block.getInputMappings());
			serializeProcedureBlockMappings(XMLHelper.createChild(procedureBlockElement, XML_OUTPUT_MAPPINGS), block.getOutputMappings());
		}
	}

	/**
	 * Mirror of parseProcedureBlockMappingItem: the procedure-side name goes to InputOrOutputName
	 * and the data object path goes to AttributePath.
	 */
	private void serializeProcedureBlockMappings(Element mappingsElement,
			List<ProcedureBlockMappingItem> mappings)
	{
		for(ProcedureBlockMappingItem item: mappings) {
			Element mappingElement = XMLHelper.createChild(mappingsElement, XML_MAPPING_ITEM);
			XMLHelper.createChildWithText(mappingElement, XML_INPUT_OR_OUTPUT_NAME, item.getProcedureAttribute());
			XMLHelper.createChildWithText(mappingElement, XML_ATTRIBUTE_PATH, item.getDataObjectAttribute());
		}
	}

	/**
	 * Mirror of parseAttributes: PathTo, UpdateMode and DisableAutomapping become XML attributes,
	 * followed by an Expression child and one PathFrom child per source path.
	 */
	private void serializeAttributes(Element attributesElement,
			List<Attribute> attributes)
	{
		for(Attribute attribute : attributes) {
			Element attributeElement = XMLHelper.createChild(attributesElement, XML_ATTRIBUTE);
			attributeElement.setAttribute(XML_PATH_TO, attribute.getPathTo());
			attributeElement.setAttribute(XML_UPDATE_MODE, attribute.getUpdateMode().toString());
			attributeElement.setAttribute(XML_DISABLE_AUTOMAPPING, Boolean.toString(attribute.isAutomappingDisabled()));
			XMLHelper.createChildWithText(attributeElement, XML_EXPRESSION, attribute.getExpression());
			for(String path : attribute.getPathsFrom()){
				XMLHelper.createChildWithText(attributeElement, XML_PATH_FROM, path);
			}
		}
	}

	/**
	 * Mirror of parseAttributeLinks: one AttributeLink element per link, with the three values
	 * written as XML attributes.
	 */
	private void serializeAttributesLinks(Element attributeLinksElement,
			List<AttributeLink> attributesLinks)
	{
		for(AttributeLink link : attributesLinks) {
			Element attributeLinkElement = XMLHelper.createChild(attributeLinksElement, XML_ATTRIBUTE_LINK);
			attributeLinkElement.setAttribute(XML_PATH_TO, link.getPathTo());
			attributeLinkElement.setAttribute(XML_PATH_FROM, link.getPathFrom());
			attributeLinkElement.setAttribute(XML_HTPROCEDURE_BLOCK_NAME, link.getProcedureBlockName());
		}
	}

	/**
	 * Returns a read-only view, so callers cannot change the list, but they do see entries added
	 * by later deserialize calls.
	 */
	@Override
	public List<AptitudeProjectElement> getDependsOn()
	{
		return Collections.unmodifiableList(dependsOn);
	}

	/**
	 * Takes no action; every value is set during deserialize, and the dependency list passed in is
	 * not used.
	 */
	@Override
	public void finishDeserialization(
			List<AptitudeProjectElement> dependencies)
			throws XmlSerializationException
	{
		//Nothing
	}

}
