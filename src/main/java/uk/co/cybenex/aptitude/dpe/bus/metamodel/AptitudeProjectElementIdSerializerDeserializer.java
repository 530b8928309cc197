/*
 * Converts the identifying header of a project element to and from XML in the
 * A420.ProjectElement.5 namespace, with static, stateless methods. Reading parses a string with a
 * non-validating builder that has external entities and DTD loading switched off, then hands each
 * header element to deserialize(Element). That method checks the namespace, maps the root's local
 * name to an element type and reads name, folder path, revision and an optional source project id
 * from the ProjectElement child. Writing builds the same tree in reverse, and
 * serializeToFullMetamodel in ProjectElementSerializer reuses it as the outer header around an
 * element body.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.metamodel.RevisionInfo;
import uk.co.cybenex.aptitude.xml.XMLHelper;

public class AptitudeProjectElementIdSerializerDeserializer {

    private static final String XML_PROJECT = "Project";

    private static final String XML_REFERABLE_ELEMENT = "ReferableElement";

    private static final String XML_DESCRIPTION = "Description";

    private static final String XML_SAVE_DATE = "SaveDate";

    private static final String XML_NUMBER = "Number";

    private static final String XML_REVISION = "Revision";

    private static final String XML_NAME = "Name";

    private static final String XML_ELEMENT = "Element";

    private static final String XML_PROJECT_IDENTIFIER = "ProjectIdentifier";

    /**
     * State is always written with this fixed text and is never read back by deserialize.
     */
    private static final String XML_STATE_VALUE = "1";

    private static final String XML_FOLDER_PATH = "FolderPath";

    private static final String XML_STATE = "State";

    protected static final String XML_PROJECT_ELEMENT = "ProjectElement";

    /**
     * Every element written here carries this namespace, and deserialize(Element) rejects any root
     * whose namespace URI differs from it; ProjectElementSerializer also uses it to look up the
     * ProjectElement child.
     */
    protected static final String VERSION_NAMESPACE = "A420.ProjectElement.5";

    /**
     * Used only to find the Elements child when the parsed root is a Project document, whose
     * namespace differs from the one on the element headers.
     */
    protected static final String PROJECT_VERSION_NAMESPACE = "A300.Project.12";

	/**
	 * Wraps a fragment of sibling headers in a synthetic root so that it parses as one document.
	 * For example "<X/><Y/>" becomes "<root><X/><Y/></root>" and yields two ids, while an empty
	 * string gives "<root></root>" and an empty list.
	 */
	public static List<AptitudeProjectElementId> deserializeList(String xmlData)
			throws XmlSerializationException {
		StringBuilder sb = new StringBuilder();
		sb.append("<root>").append(xmlData).append("</root>");
		return deserializeListFromFullXml(sb.toString());
	}

	@SuppressWarnings("unchecked")
	public static List<AptitudeProjectElementId> deserializeListFromFullXml(
			String xmlData) throws XmlSerializationException {
		List<AptitudeProjectElementId> list = new ArrayList<AptitudeProjectElementId>();
		SAXBuilder builder = new SAXBuilder(false);
		// keep external entities and DTDs out of parsing
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader reader = null;
		try {
			reader = new StringReader(xmlData);
			try {
				final Document doc = builder.build(reader);
				Element rootElement = doc.getRootElement();

				// A Project document nests its headers under Elements in the project namespace.
				// Any other root is taken as the direct container, such as the synthetic root from
				// deserializeList or the unqualified Elements root written by serializeList.
				if (rootElement.getName().equals(XML_PROJECT)) {
					rootElement = XMLHelper.getChild(rootElement, "Elements",
							PROJECT_VERSION_NAMESPACE);
				}
				// Every child must be a header in the element namespace; the first unsupported
				// child throws, and the caller gets no partial list.
				for (Element idElement : (List<Element>) rootElement.getChildren()) {
					list.add(deserialize(idElement));
				}
			} catch (JDOMException e) {
				throw new XmlSerializationException(e);
			} catch (IOException e) {
				throw new XmlSerializationException(e);
			} catch (MalformedXMLException e) {
				throw new XmlSerializationException(e);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return list;
	}

	/**
	 * Parses a document whose root is itself a single header; MalformedXMLException is already
	 * wrapped inside deserialize(Element).
	 */
	public static AptitudeProjectElementId deserialize(String xmlData)
			throws XmlSerializationException {
		SAXBuilder builder = new SAXBuilder(false);
		// keep external entities and DTDs out of parsing
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader reader = null;
		AptitudeProjectElementId id;
		try {
			reader = new StringReader(xmlData);
			try {
				final Document doc = builder.build(reader);
				id = deserialize(doc.getRootElement());
			} catch (JDOMException e) {
				throw new XmlSerializationException(e);
			} catch (IOException e) {
				throw new XmlSerializationException(e);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return id;
	}

	public static AptitudeProjectElementId deserialize(
			final Element rootElement) throws XmlSerializationException {
		AptitudeProjectElementId id;
		id = new AptitudeProjectElementId();
		Namespace namespace = rootElement.getNamespace();
		// A header in any other namespace version is rejected outright rather than being read
		// partially.
		if (namespace != null
				&& namespace.getURI().equals(VERSION_NAMESPACE)) {
			id.setType(AptitudeProjectElementType.getTypeByName(rootElement
					.getName()));
			// getTypeByName returning null means the root's local name is not a known element
			// type.
			if (id.getType() == null) {
				throw new XmlSerializationException("Unsupported Project Element header '"
						+ rootElement.getName()
						+ "' - could not recognize Project Element type");
			}
			try {
				Element projectElement = XMLHelper.getChild(rootElement,
						XML_PROJECT_ELEMENT, VERSION_NAMESPACE);
				// The name sits at ProjectElement/ReferableElement/Element/Name, the same path
				// that createReferableElementSection writes.
				id.setName(XMLHelper.getChildText(
						XMLHelper.getChild(
								XMLHelper.getChild(projectElement,
										XML_REFERABLE_ELEMENT,
										VERSION_NAMESPACE), XML_ELEMENT,
										VERSION_NAMESPACE), XML_NAME,
										VERSION_NAMESPACE));
				id.setFolderPath(XMLHelper.getChildText(projectElement,
						XML_FOLDER_PATH, VERSION_NAMESPACE));

				id.setRevisionInfo(deserializeRevisionInfo(XMLHelper
						.getChild(projectElement, XML_REVISION,
								VERSION_NAMESPACE)));

				// ProjectIdentifier is optional, matching serializeToElement, which omits it when
				// forceProjectId is false or the id is blank; when it is absent, sourceProjectId
				// is left unset.
				if (XMLHelper.hasChild(projectElement, XML_PROJECT_IDENTIFIER,
						VERSION_NAMESPACE)) {
					id.setSourceProjectId(XMLHelper
							.getChildText(
									XMLHelper.getChild(XMLHelper.getChild(
											projectElement,
											XML_PROJECT_IDENTIFIER,
											VERSION_NAMESPACE), XML_ELEMENT,
											VERSION_NAMESPACE), XML_NAME,
											VERSION_NAMESPACE));
				}
			} catch (MalformedXMLException e) {
				throw new XmlSerializationException(e);
			}
		} else {
			throw new XmlSerializationException(
					"Unsupported Project Element header version");
		}
		return id;
	}

	/**
	 * Number is read as an integer, while SaveDate and Description are kept as text, in the order
	 * the RevisionInfo constructor takes them.
	 */
	private static RevisionInfo deserializeRevisionInfo(
			final Element revisionElement) throws MalformedXMLException {
		return new RevisionInfo(XMLHelper.getChildTextAsInteger(revisionElement,
				XML_NUMBER, VERSION_NAMESPACE), XMLHelper.getChildText(
				revisionElement, XML_SAVE_DATE, VERSION_NAMESPACE), XMLHelper
				.getChildText(revisionElement, XML_DESCRIPTION, VERSION_NAMESPACE));
	}

	/**
	 * Standalone serialization always passes true, so a non-blank source project id is written.
	 */
	public static String serialize(AptitudeProjectElementId id)
			throws XmlSerializationException {
		Element rootElement = serializeToElement(id, true);
		return toString(rootElement);
	}

	/**
	 * ProjectElement children are added in this order: ReferableElement, optional
	 * ProjectIdentifier, Revision, State and FolderPath; serializeToFullMetamodel appends the body
	 * after them. id.getType() is dereferenced here, so the id must have a type.
	 */
	public static Element serializeToElement(AptitudeProjectElementId id, boolean forceProjectId) {
		final Element rootElement = new Element(id.getType().getName(),
				VERSION_NAMESPACE);
		final Element projectElement = new Element(XML_PROJECT_ELEMENT,
				VERSION_NAMESPACE);
		rootElement.addContent(projectElement);

		projectElement.addContent(createReferableElementSection(id));

		// Trimming treats a whitespace-only id such as "  " the same as an empty one, so no
		// ProjectIdentifier is written.
		if ( forceProjectId && 
				id.getSourceProjectId() != null && !id.getSourceProjectId().trim().equals(""))
			projectElement.addContent(createProjectIdentifier(id
					.getSourceProjectId()));

		projectElement.addContent(createRevisionSection(id.getRevisionInfo()));

		Element stateElement = new Element(XML_STATE, VERSION_NAMESPACE);
		stateElement.setText(XML_STATE_VALUE);
		projectElement.addContent(stateElement);

		Element folderPathElement = new Element(XML_FOLDER_PATH,
				VERSION_NAMESPACE);
		folderPathElement.setText(id.getFolderPath());
		projectElement.addContent(folderPathElement);
		return rootElement;
	}

	/**
	 * Outputs the element alone with XMLOutputter's default format, so the result has no XML
	 * declaration and no added line breaks.
	 */
	private static String toString(final Element rootElement)
			throws XmlSerializationException {
		XMLOutputter outputter = new XMLOutputter();
		StringWriter writer = new StringWriter();
		try {
			outputter.output(rootElement, writer);
		} catch (IOException e) {
			throw new XmlSerializationException(e);
		}
		return writer.toString();
	}

	public static String serializeList(List<AptitudeProjectElementId> list)
			throws XmlSerializationException {
		// The unqualified Elements root is not named Project, so deserializeListFromFullXml reads
		// its children directly.
		final Element root = new Element("Elements");
		for (AptitudeProjectElementId e : list) {
			root.addContent(serializeToElement(e, true));
		}
		return toString(root);
	}

	/**
	 * Writes the same ProjectIdentifier/Element/Name nesting that deserialize(Element) reads back
	 * as the source project id.
	 */
	private static Element createProjectIdentifier(String referenceName) {
		/*
		 * <ProjectIdentifier> <Element> <Name> 0015c0da-2b51-4b19-8848-
		 * 4236f747f15d</Name> </Element> </ProjectIdentifier>
		 */
		final Element projectIdentfierElement = new Element(
				XML_PROJECT_IDENTIFIER, VERSION_NAMESPACE);
		Element element = new Element(XML_ELEMENT, VERSION_NAMESPACE);
		projectIdentfierElement.addContent(element);
		Element nameElement = new Element(XML_NAME, VERSION_NAMESPACE);
		element.addContent(nameElement);
		nameElement.setText(referenceName);
		return projectIdentfierElement;
	}

	private static Element createRevisionSection(RevisionInfo revisionInfo) {
		/*
		 * <Revision> <Number>1</Number>
		 * <SaveDate>2008-02-04T12:52:32.6809986+01:00</SaveDate>
		 * <Description></Description> </Revision>
		 */
		if (revisionInfo == null)
			revisionInfo = new RevisionInfo(1,
					"2008-02-04T12:52:32.6809986+01:00", "");

		// A null revisionInfo has already been replaced by a default with revision number 1, a
		// fixed save date and an empty description, so a Revision section is always written.
		final Element revisionElement = new Element(XML_REVISION,
				VERSION_NAMESPACE);
		Element number = new Element(XML_NUMBER, VERSION_NAMESPACE);
		number.setText(String.valueOf(revisionInfo.getRevisionNo()));
		revisionElement.addContent(number);

		Element saveDateElement = new Element(XML_SAVE_DATE, VERSION_NAMESPACE);
		saveDateElement.setText(revisionInfo.getSaveDate());
		revisionElement.addContent(saveDateElement);

		Element descElement = new Element(XML_DESCRIPTION, VERSION_NAMESPACE);
		// A null or empty description leaves the Description element present but empty, so the
		// reader still finds the child it asks for.
		if (revisionInfo.getDescription() != null
				&& !"".equals(revisionInfo.getDescription()))
			descElement.setText(revisionInfo.getDescription());
		revisionElement.addContent(descElement);
		return revisionElement;
	}

	private static Element createReferableElementSection(
			final AptitudeProjectElementId id) {
		/*
		 * <ReferableElement><Element>
		 * <Name>generate_proj_exch_hier</Name></Element>
		 * </ReferableElement>
		 */
		final Element refereableElement = new Element(XML_REFERABLE_ELEMENT,
				VERSION_NAMESPACE);
		Element element = new Element(XML_ELEMENT, VERSION_NAMESPACE);
		Element name = new Element(XML_NAME, VERSION_NAMESPACE);
		name.addContent(id.getName());
		element.addContent(name);
		refereableElement.addContent(element);
		return refereableElement;
	}
}
