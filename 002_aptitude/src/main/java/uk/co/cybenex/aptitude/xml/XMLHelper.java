package uk.co.cybenex.aptitude.xml;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLAttributeException;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLNoChildrenException;

/**
 * Implements function to simplify manipulation on XML documents and elements.
 */
public class XMLHelper {
	/**
	 * Creates child XML element in specified parent node.
	 * 
	 * @param parent parent XML node in which the new child should be created 
	 * @param name name (also tag name) of the new element  
	 * @return created child of specified parent node
	 */
	public static Element createChild(Element parent, String name) {
		// The child takes the parent's namespace, so it is not moved into the default namespace.
		Element child = new Element(name, parent.getNamespace());
		parent.addContent(child);

		return child;			
	}
	
	/**
	 * Creates child XML element in specified parent node.
	 * 
	 * @param parent parent XML node in which the new child should be created 
	 * @param name name (also tag name) of created element
	 * @param namespace namespace of the new XML element 
	 * @return created child of specified parent node
	 */
	public static Element createChild(Element parent, String name, String namespace) {
		Element child = new Element(name, Namespace.getNamespace(namespace));
		parent.addContent(child);

		return child;	
	}		
	
	/**
	 * Creates new child XML element and create text child with specified value in this element.
	 * 
	 * @param parent parent XML node in which the new child should be created
	 * @param name name (also tag name) of created element
	 * @param text value of the element
	 */
	public static void createChildWithText(Element parent, String name, String text) {
		Element child = createChild(parent, name);
		
		// Null or empty text leaves the element with no text, which reads back as an empty string.
		if ((text != null) && (!"".equals(text))) {
			child.setText(text);
		}
	}	
	
	/**
	 * Creates new child XML element and create text child with specified value in this element.
	 * 
	 * @param parent parent XML node in which the new child should be created
	 * @param name name (also tag name) of created element
	 * @param text value of the element
	 * @param namespace namespace of the new XML element
	 */
	public static void createChildWithText(Element parent, String name, String namespace, String text) {
		Element child = createChild(parent, name, namespace);
		
		if ((text != null) && (!"".equals(text))) {
			child.setText(text);
		}
	}	
		
	/**
	 * Creates new child XML element and create text child with specified value in this element.
	 * 
	 * @param parent parent XML node in which the new child should be created
	 * @param name name (also tag name) of created element
	 * @param value value of the element
	 */
	public static void createChildWithText(Element parent, String name, boolean value) {
		Element child = createChild(parent, name);

		// Writes "True" or "False" with a capital letter; Boolean.valueOf still reads both back
		// correctly.
		child.setText(value ? "True" : "False");
	}
	
	/**
	 * Creates new child XML element and create text child with specified value in this element.
	 * 
	 * @param parent parent XML node in which the new child should be created
	 * @param name name (also tag name) of created element
	 * @param namespace namespace of the element
	 * @param value value of the element
	 */
	public static void createChildWithText(Element parent, String name, String namespace, boolean value) {
		Element child = createChild(parent, name, namespace);

		child.setText(value ? "True" : "False");
	}		
	
	/**
	 * Retrieves child element specified element
	 * 
	 * @param parent parent XML element
	 * @param name name of child element which should be retrieved from parent
	 * @return child element
	 * 
	 * @throws MalformedXMLException
	 */
	public static Element getChild(Element parent, String name)  throws MalformedXMLException {
		// Uses the no-namespace lookup; a child in a namespace is not found here and counts as
		// missing.
		Element child = parent.getChild(name);
		
		if (child == null) {
			throw new MalformedXMLException(name, parent);
		}
		
		return child;
	}
	
	/**
	 * Retrieves child element specified element
	 * 
	 * @param parent parent XML element
	 * @param name name of child element which should be retrieved from parent
	 * @param namespance namespace of the element
	 * @return child element
	 * 
	 * @throws MalformedXMLException
	 */
	public static Element getChild(Element parent, String name, String namespance)  throws MalformedXMLException {
		// Null or empty namespace strings resolve to no namespace in JDOM.
		Element child = parent.getChild(name, Namespace.getNamespace(namespance));
		
		if (child == null) {
			throw new MalformedXMLException(name, parent);
		}
		
		return child;
	}	
	
	/**
	 * Checks if the specified element has a child of given name.
	 * 
	 * @param parent the parent element to be searched
	 * @param name the name of child to be searched for
	 * 
	 * @return true if contains a child of given name otherwise false
	 */
	public static boolean hasChild(Element parent, String name) {
		return parent.getChild(name) != null;
	}
	
	/**
	 * Checks if the specified element has a child of given name and namespace.
	 * 
	 * @param parent the parent element to be searched
	 * @param name the name of child to be searched for
	 * @param namespace the namespace of child to be searched for
	 * @return true if contains a child of given name and name space otherwise false
	 */
	public static boolean hasChild(Element parent, String name, String namespace) {
		return parent.getChild(name, Namespace.getNamespace(namespace)) != null;
	}	
	
	/**
	 * Retrieves first child of specified element. Element type is not important.
	 * 
	 * @param parent parent XML element
	 * @return first child of the parent element
	 * 
	 * @throws MalformedXMLException
	 */
	public static Element getFirstChild(Element parent) throws MalformedXMLException {		
		if (parent.getChildren().isEmpty()) {
			throw new MalformedXMLNoChildrenException(parent);
		}
		
		// The size is checked above, so next() always has an element to return.
		return (Element) parent.getChildren().iterator().next();
	}
	
	/**
	 * Retrieves <b>Nth</b> child element. The name is only used when reporting a missing child.
	 * 
	 * @param parent parent XML element
	 * @param name name of child element reported when it is missing
	 * @param index index of child from the specified parent
	 * @return the child element 
	 * 
	 * @throws MalformedXMLException
	 */
	public static Element getChild(Element parent, String name, int index) throws MalformedXMLException {
		int i = 0; 
		
		// Counts children of every name; the name argument does not filter, so index 1 is simply
		// the second child.
		for (Element child : (List<Element>) parent.getChildren()) {
			if (i == index) {				
				return child;
			}
			i++;
		}
		
		// Also reached when the index is negative.
		throw new MalformedXMLNoChildrenException(parent, name, index);
	}
	
	/**
	 * Retrieves the value of the child element.
	 * 
	 * @param parent parent XML element
	 * @param name name of the child
	 * @return value of the child element as string
	 * 
	 * @throws MalformedXMLException
	 */
	public static String getChildText(Element parent, String name) throws MalformedXMLException {		
		Element child = getChild(parent, name);
		
		return child.getText();
	}	
	
	/**
	 * Retrieves the child boolean value of the element.
	 * 
	 * @param parent parent XML element
	 * @param name name of the child
	 * @return value of the child element as boolean
	 * 
	 * @throws MalformedXMLException
	 */
	public static boolean getChildTextAsBoolean(Element parent, String name) throws MalformedXMLException {
		Element child = getChild(parent, name);
		
		// Any text other than "true" in any case, including an empty string, gives false rather
		// than an error.
		return Boolean.valueOf(child.getText());
	}
		
	/**
	 * Retrieves the child integer value of the element.
	 * 
	 * @param parent parent XML element
	 * @param name name of the child
	 * @return value of the child element as integer
	 * 
	 * @throws MalformedXMLException
	 */
	public static int getChildTextAsInteger(Element parent, String name) throws MalformedXMLException {
		Element child = getChild(parent, name);
		
		// Bad numeric text throws NumberFormatException, unlike getAttributeValueAsInteger, which
		// wraps it in MalformedXMLAttributeException.
		return Integer.valueOf(child.getText());
	}	
	
	/**
	 * Retrieves the value of the child element.
	 * 
	 * @param parent parent XML element
	 * @param name name of the child
	 * @param namespace namespace of the child
	 *  
	 * @return value of the child element as string
	 * 
	 * @throws MalformedXMLException
	 */
	public static String getChildText(Element parent, String name, String namespace) throws MalformedXMLException {		
		Element child = getChild(parent, name, namespace);
		
		return child.getText();
	}	
	
	/**
	 * Retrieves the child boolean value of the element.
	 * 
	 * @param parent parent XML element
	 * @param name name of the child
	 *  @param namespace namespace of the child
	 *  
	 * @return value of the child element as boolean
	 * 
	 * @throws MalformedXMLException
	 */
	public static boolean getChildTextAsBoolean(Element parent, String name, String namespace) throws MalformedXMLException {
		Element child = getChild(parent, name, namespace);
		
		return Boolean.valueOf(child.getText());
	}
		
	/**
	 * Retrieves the child integer value of the element.
	 * 
	 * @param parent parent XML element
	 * @param name name of the child
	 * @param namespace namespace of the child
	 *  
	 * @return value of the child element as integer
	 * 
	 * @throws MalformedXMLException
	 */
	public static int getChildTextAsInteger(Element parent, String name, String namespace) throws MalformedXMLException {
		Element child = getChild(parent, name, namespace);
		
		return Integer.valueOf(child.getText());
	}		
		
	/**
	 * Reads value of specified attribute as string.
	 * 
	 * @param node element which should have attribute
	 * @param attrName name of attribute
	 * @return value of attribute as string
	 * 
	 *  @throws MalformedXMLException 
	 */
	public static String getAttributeValueAsString(Element node, String attrName) throws MalformedXMLException {
		Attribute attr = node.getAttribute(attrName);
		
		if (attr == null) {
			throw new MalformedXMLAttributeException(attrName, node);
		}
		
		return attr.getValue();
	}
	
	/**
	 * Reads value of specified attribute as boolean.
	 * 
	 * @param node element which should have attribute
	 * @param attrName name of attribute
	 * @return value of attribute as boolean
	 * 
	 *  @throws MalformedXMLException 
	 */	
	public static boolean getAttributeValueAsBoolean(Element node, String attrName) throws MalformedXMLException {		
		return Boolean.valueOf(getAttributeValueAsString(node, attrName));
	}
	
	/**
	 * Reads value of specified attribute as integer.
	 * 
	 * @param node element which should have attribute
	 * @param attrName name of attribute
	 * @return value of attribute as integer
	 * 
	 * @throws MalformedXMLException
	 */
	public static int getAttributeValueAsInteger(Element node, String attrName) throws MalformedXMLException {
		String strValue = getAttributeValueAsString(node, attrName);
		
		try {
			// Surrounding whitespace is not trimmed, so " 5" fails to parse.
			return Integer.parseInt(strValue);
		}
		catch (NumberFormatException e) {
			throw new MalformedXMLAttributeException(attrName, node, Integer.class);
		}
	}
	
	/**
	 * Try to read attribute of specified element. If attribute is not found
	 * default value is returned otherwise value of attribute is returned.
	 * 
	 * @param node XML element
	 * @param attrName name of attribute
	 * @param defaultValue default value to return 
	 * @return value of attribute if attribute was found otherwise default value
	 */
	public static String tryGetAttributeValueAsString(Element node, String attrName, String defaultValue) {
		Attribute attr = node.getAttribute(attrName);
				
		if (attr == null) {
			return defaultValue;
		}
		
		return attr.getValue();
	}	
	
	/**
	 * Try to read attribute of specified element. If attribute is not found
	 * default value is returned otherwise value of attribute is returned.
	 * 
	 * @param node XML element
	 * @param attrName name of attribute
	 * @param defaultValue default value to return 
	 * @return value of attribute if attribute was found otherwise default value
	 */	
	public static boolean tryGetAttributeValueAsBoolean(Element node, String attrName, boolean defaultValue) {		
		// The default is turned into "true" or "false" text so that both paths go through the same
		// string parsing.
		return Boolean.valueOf( tryGetAttributeValueAsString(node, attrName,  new Boolean(defaultValue).toString()));
	}
	
	/**
	 * Translates XML element into XML path.
	 * 
	 * @param element XML element
	 * @return XML path
	 */
	public static String xmlPath(Element element){
		if (element == null){
			// The recursion stops at the detached top, so a root "a" with child "b" yields
			// "./a/b".
			return ".";
		}
		else{
			return xmlPath(element.getParentElement()) + "/" + element.getName();
		}
	}
}
