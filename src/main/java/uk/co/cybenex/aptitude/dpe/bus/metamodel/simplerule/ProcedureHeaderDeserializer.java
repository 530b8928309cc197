/*
 * Turns a procedure's XML text into the procedure's input and output attribute lists.
 * deserialize(String, id) obtains a Procedure from its id and passes it to deserialize(Procedure,
 * String), which parses the text with JDOM. buildProcedure then takes the first two Attributes
 * children of the root, and addAttributes rebuilds the in and out lists from them. Parse, I/O and
 * MalformedXMLException failures all surface as XmlSerializationException. No dependencies are
 * reported, so finishDeserialization has nothing to do.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel.simplerule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.data.AttributeType;
import uk.co.cybenex.aptitude.data.AttributeValue;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.AptitudeProjectElementReferenceSerializerDeserialzier;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.IXMLMetamodelDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.XmlSerializationException;
import uk.co.cybenex.aptitude.dpe.metamodel.procedure.Procedure;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;
import uk.co.cybenex.aptitude.xml.XMLHelper;

public class ProcedureHeaderDeserializer implements IXMLMetamodelDeserializer<Procedure>
{
  /**
   * Namespace URI used for every Attributes, Name, Type and Description lookup; children under
   * another URI are not found by those lookups.
   */
  private static final String VERSION_NAMESPACE = "A310.Procedure.1";
  private static final String XML_DESC = "Description";
  private static final String XML_TYPE = "Type";
  private static final String XML_NAME = "Name";
  private static final String XML_ATTRIBUTE = "Attribute";
  private static final String XML_ATTRIBUTES = "Attributes";

  public void deserialize(Procedure procedure, String xmlData) throws XmlSerializationException
  {
    SAXBuilder builder = new SAXBuilder(false);
    // do not resolve external entities or DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document document;
    try {
      document = builder.build(new StringReader(xmlData));
      // buildProcedure runs inside the same try, so a MalformedXMLException from reading
      // attributes is wrapped like a parse failure. The in list may already be rebuilt by the time
      // the out list fails.
      buildProcedure(procedure, document.getRootElement());
    }
    catch (JDOMException ex) {
      throw new XmlSerializationException(ex);
    }
    catch (IOException ex) {
      throw new XmlSerializationException(ex);
    }
    catch (MalformedXMLException ex) {
      throw new XmlSerializationException(ex);
    }
  }

  public Procedure deserialize(String xmlData, AptitudeProjectElementId id) throws XmlSerializationException
  {
    // If the factory returns another element type for this id, the cast throws ClassCastException
    // before any XML is read.
    Procedure procedure = (Procedure)AptitudeProjectElementReferenceSerializerDeserialzier.createFromId(id);
    deserialize(procedure, xmlData);
    return procedure;
  }

  private void buildProcedure(Procedure procedure, Element procedureElement) throws MalformedXMLException
  {
    // The first Attributes child holds the inputs and the second holds the outputs. With fewer
    // than two, get throws IndexOutOfBoundsException, which none of the catch blocks in
    // deserialize handles.
    Element inputAttributesElement = (Element) procedureElement.getChildren(
      XML_ATTRIBUTES, Namespace.getNamespace(VERSION_NAMESPACE)).get(0);
    Element outputAttributesElement = (Element) procedureElement.getChildren(
      XML_ATTRIBUTES, Namespace.getNamespace(VERSION_NAMESPACE)).get(1);

    addAttributes(procedure.getIn(), inputAttributesElement);
    addAttributes(procedure.getOut(), outputAttributesElement);
  }

  private void addAttributes(List<Attribute> attributes, Element attributesListElement) throws MalformedXMLException
  {
    // Clearing comes first, so old attributes are dropped even when there is no Attribute child
    // and the method returns early.
    attributes.clear();

    if (!XMLHelper.hasChild(attributesListElement, XML_ATTRIBUTE, VERSION_NAMESPACE))
      return;

    // Each child element is checked by local name only. Name, Type and Description are read from
    // its namespaced children, and the type string picks both the AttributeType and a fresh value
    // from AttributeValue.createValue.
    for (Object elemObj : attributesListElement.getChildren()) {
      Element attributeElement = (Element)elemObj;

      if (attributeElement.getName().equals(XML_ATTRIBUTE)) {
        String name = XMLHelper.getChildText(attributeElement, XML_NAME, VERSION_NAMESPACE);
        AttributeType type = AttributeType.getFromString(XMLHelper.getChildText(
          attributeElement, XML_TYPE, VERSION_NAMESPACE));
        String description = XMLHelper.getChildText(
          attributeElement, XML_DESC, VERSION_NAMESPACE);
        Attribute attribute = new Attribute(name, true, type, AttributeValue.createValue(type), description);
        attributes.add(attribute);
      }
    }
  }

  public List<AptitudeProjectElement> getDependsOn()
  {
    return Collections.EMPTY_LIST;
  }

  public void finishDeserialization(List<AptitudeProjectElement> dependencies) throws XmlSerializationException
  {
  }
}
