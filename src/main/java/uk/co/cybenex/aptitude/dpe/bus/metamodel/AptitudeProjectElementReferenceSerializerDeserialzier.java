/*
 * Writes and reads ProjectElementReference elements, which point at another project element by
 * name, source project and type, and turns such a reference into a placeholder instance of the
 * matching element class. serializeReference always writes the attribute form.
 * deserializeReference accepts either that form or an older form with nested child elements, and
 * both paths end in createFromType, which createFromId also uses. All methods are static and share
 * no state.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.HierarchyTransformation;
import uk.co.cybenex.aptitude.dpe.metamodel.procedure.Procedure;
import uk.co.cybenex.aptitude.dpe.metamodel.rule.Rule;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;
import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;
import uk.co.cybenex.aptitude.xml.XMLHelper;

public class AptitudeProjectElementReferenceSerializerDeserialzier {
	private static final String XML_PROJECT_IDENTIFIER = "ProjectIdentifier";

	private static final String XML_ELEMENT_TYPE = "ElementType";

	private static final String XML_NAME = "Name";

	private static final String XML_TYPE = "Type";

	private static final String XML_SRC_PROJ = "SrcPrj";

	private static final String XML_ELEMENT = "Element";

	private static final String XML_REFERABLE_ELEMENT = "ReferableElement";
	
	private static final String XML_PROJECT_ELEMENT_REFERENCE = "ProjectElementReference";
	
	public static Element serializeReference(final AptitudeProjectElement projectElement,
			final String namespaceUri) throws XmlSerializationException {
		// The namespace is applied only to the element; the three attributes are created without a
		// namespace.
		Namespace namespace = Namespace.getNamespace(namespaceUri);
		final AptitudeProjectElementId projectId = projectElement.getId();						  
			Element projectElementReference = new Element(
					XML_PROJECT_ELEMENT_REFERENCE, namespace);
			// A null id, or any null field in it, becomes an empty attribute value; with a null id
			// the output is Name="", SrcPrj="" and Type="".
			final String name = projectId == null ? ""
					: projectId.getName();
			final String proj_name = projectId == null ? ""
					: projectId.getSourceProjectId();
			final String type = projectId == null || projectId.getType() == null ? ""
					: projectId.getType().getName();
			
			Attribute attr1 = new Attribute(XML_NAME, 
					name == null ? "" : name);
			Attribute attr2 = new Attribute(XML_SRC_PROJ, 
					proj_name == null ? "" : proj_name);
			Attribute attr3 = new Attribute(XML_TYPE, 
					type == null ? "" : type);

			projectElementReference.setAttribute(attr1);
			projectElementReference.setAttribute(attr2);
			projectElementReference.setAttribute(attr3);
			
		return projectElementReference;
	}

	/**
	 * The cast to T is unchecked, so if the caller's expected type does not match the created
	 * class, the ClassCastException surfaces at the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AptitudeProjectElement> T deserializeReference(final Element referenceContainerElement,
			final String namespaceUri)
			throws XmlSerializationException {
			try {
			AptitudeProjectElementType type = null;
			String elementName = "";
			String projectName = "";
			Element peRefElement = XMLHelper.getChild(
					referenceContainerElement, XML_PROJECT_ELEMENT_REFERENCE, namespaceUri);
			// A reference without a Name attribute is read with the nested layout:
			// ReferableElement/Element/Name, ElementType text, and ProjectIdentifier/Element/Name.
			if( peRefElement == null || peRefElement.getAttribute(XML_NAME) == null ) {
				// old style = element containing child elements
				// <ProjectElementReference>
				
				final Element refereableElement = XMLHelper.getChild(
						peRefElement, XML_REFERABLE_ELEMENT, namespaceUri);
				elementName = getNameFromElement(refereableElement, namespaceUri);
				type = AptitudeProjectElementType
						.getTypeByName(XMLHelper.getChildText(
							peRefElement, XML_ELEMENT_TYPE, namespaceUri));
				final Element projIdElement = XMLHelper.getChild(	peRefElement,
						XML_PROJECT_IDENTIFIER, namespaceUri);
				projectName = getNameFromElement(projIdElement, namespaceUri); 
			} else {
				// new style - name, type attributes of ProjectElementReference
				elementName = XMLHelper.tryGetAttributeValueAsString(peRefElement, XML_NAME, "");
				projectName = XMLHelper.tryGetAttributeValueAsString(peRefElement, XML_SRC_PROJ, "");
				type = AptitudeProjectElementType
					.getTypeByName(XMLHelper.tryGetAttributeValueAsString(peRefElement, XML_TYPE, ""));
			}
			return (T) createFromType(type, elementName, projectName);
			} catch (MalformedXMLException e) {
				throw new XmlSerializationException(e);
			}
	}

	/**
	 * Serves both ReferableElement and ProjectIdentifier, because both wrap the name as
	 * Element/Name.
	 */
	private static String getNameFromElement(Element refereableElement,
			String namespace) throws MalformedXMLException {
		return XMLHelper
				.getChildText(
						XMLHelper.getChild(
								refereableElement, XML_ELEMENT, namespace),
						XML_NAME, namespace);
	}

	@SuppressWarnings("unchecked")
	public static <T extends AptitudeProjectElement> T createFromId(final AptitudeProjectElementId id) throws XmlSerializationException
	{
		// The project name comes from the id's server project id, not from its source project id.
		return (T) createFromType( id.getType(), id.getName(), id.getProjectId().getProjectName() );
	}

	private static AptitudeProjectElement createFromType(
			final AptitudeProjectElementType type, final String elementName,
			final String projectName) throws XmlSerializationException
	{
		AptitudeProjectElement pe = null;
		if( type != null )
		{
			// Only data objects, procedures, hierarchy transformations and rules are handled; any
			// other type or a null type leaves pe null and throws below.
			switch( type )
			{
				case DATA_OBJECT:
					pe = new DataObject();
					break;
				case PROCEDURE:
					pe = new Procedure();
					break;
				case HIERARCHY_TRANSFORMATION:
					pe = new HierarchyTransformation();
					break;
				case RULE:
					pe = new Rule();
					break;
			}
		}
		if( pe != null )
		{
			// The placeholder holds only an id with the name, type and project name, which is all
			// a reference carries.
			AptitudeProjectElementId id = new AptitudeProjectElementId();
			AptitudeServerProjectId pid = new AptitudeServerProjectId();
			pid.setProjectName(projectName);
			id.setProjectId(pid);
			id.setName(elementName);
			id.setType(type);
			pe.setId(id);
		}
		else
			throw new XmlSerializationException("Could not create Project Element reference to unknown element type");
		return pe;
	}
}
