/*
 * Base class for project element serializers, providing version namespace helpers, string output
 * and assembly of the full metamodel document. Subclasses supply serializeToXmlElement, and
 * serializeToFullMetamodel wraps that body inside the header tree built by
 * AptitudeProjectElementIdSerializerDeserializer with forceProjectId set to false. convertToString
 * then adds an XML declaration and puts adjacent tags on separate lines.
 */
package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.xml.XMLHelper;

/**
 * Abstract class implementing basic operations that are common for handling
 * Aptitude KE Studio XML serialization of project elements.
 * 
 */
public abstract class ProjectElementSerializer<T extends AptitudeProjectElement> implements IXMLMetamodelSerializer<T> {

    protected static final String XML_ELEMENT_BODY = "ElementBody";

    protected static final String XML_ELEMENT_BODY_HEADER = "ElementBodyHeader";

    protected static final String XML_ELEMENT_BODY_WRAPPER = "ElementBodyWrapper";

    /**
     * Has the same value as AptitudeProjectElementIdSerializerDeserializer.VERSION_NAMESPACE.
     */
    protected static final String XML_PE_BODY_WRAPPER_NS = "A420.ProjectElement.5";

    private static final String MAJOR_VERSION = "A420";

    /**
     * Joins the three dotted parts, for example ("ProjectElement", 5) gives
     * "A420.ProjectElement.5", and returns the interned copy of the string.
     */
    protected static String getVersion(String entityName, int version) {
        return (MAJOR_VERSION + "." + entityName + "." + version).intern();
    }

    /**
     * The basic constructor. Preforms no action.
     */
    public ProjectElementSerializer() {
    }

    /**
     * Parses the version namespace returning only project element version from
     * a given version namespace.
     * 
     * @param versionNamespace
     *            The global namespace.
     * @param expectedEntity
     *            An expected entity name. Null to disable entity name check.
     * @return Entity version
     * @throws XmlSerializationException
     *             When the deserialization was impossible due to data
     *             corruption or serialization implementation problem.
     */
    protected int parseVersionNamespace(String versionNamespace,
            String expectedEntity) throws XmlSerializationException {

        if (versionNamespace == null || "".equals(versionNamespace.trim())) {
            throw new XmlSerializationException("Incorrect version number (no xml namespace)");
        }
        // Splits on literal dots and requires exactly three parts. For example
        // "A420.ProjectElement.5" gives ["A420", "ProjectElement", "5"] and returns 5, while
        // "A420.ProjectElement" or "A420.Project.Element.5" is rejected.
        String[] parts = versionNamespace.split("\\.");
        if (parts == null || parts.length != 3) {
            throw new XmlSerializationException("Incoreect version number (bad format of version string)");
        }
        if (!MAJOR_VERSION.equals(parts[0])) {
            throw new XmlSerializationException("Incorrent major version number");
        }
        if (expectedEntity != null && !expectedEntity.equals(parts[1])) {
            throw new XmlSerializationException("Incorrect entity, expected: " + expectedEntity
                    + ", read: " + parts[1]);
        }
        try {
            // The third part must be a decimal integer; text such as "5a" is reported as a
            // corrupted minor version.
            return Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            throw new XmlSerializationException("Corrupted minor version number.");
        }
    }

    protected String convertToString(Element rootElement) throws XmlSerializationException {
        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        try {
            outputter.output(rootElement, writer);
        } catch (IOException e) {
            throw new XmlSerializationException(e);
        }
        // The declaration is written by hand because XMLOutputter writes none when given a bare
        // element.
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");
        // Inserts a line break wherever one tag closes right before another opens, so
        // "<a><b>x</b></a>" becomes "<a>\n<b>x</b>\n</a>"; text between tags is left alone.
        builder.append(writer.getBuffer().toString().replaceAll("\\Q><\\E", ">\n<"));
        return builder.toString();
    }

    public String serializeToFullMetamodel(T element) 
    throws XmlSerializationException {
        try {
            final Element bodyWrapper = serializeToXmlElement(element);
            // Passing false leaves out ProjectIdentifier, so the full document never records the
            // source project id.
            Element root = AptitudeProjectElementIdSerializerDeserializer.serializeToElement(
                    element.getId(), false);
            Element pElement = XMLHelper.getChild(root, 
                    AptitudeProjectElementIdSerializerDeserializer.XML_PROJECT_ELEMENT, 
                    AptitudeProjectElementIdSerializerDeserializer.VERSION_NAMESPACE);
            // The body is appended after FolderPath, making it the last child of ProjectElement.
            pElement.addContent(bodyWrapper);
            return convertToString( root );
        }
        catch( MalformedXMLException e ) {
            throw new XmlSerializationException( e );
        }
    }
}
