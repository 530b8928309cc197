/*
 * Static helpers over JDOM elements: builders that append named children with text, and readers
 * that fetch children, text and attributes and convert them to boolean or int. The strict readers
 * throw MalformedXMLException subclasses when something is missing, while hasChild and the tryGet
 * methods return false or a default instead. Boolean text is written as "True"/"False" and read
 * with Boolean.valueOf, which ignores case, so what the builders write reads back correctly.
 */
package uk.co.cybenex.aptitude.xml;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLAttributeException;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.exceptions.MalformedXMLNoChildrenException;

public class XMLHelper
{

	public static Element createChild(Element parent, String name)
	{

		// The child takes the parent's namespace, so a plain name stays in the parent's namespace
		// when building documents.
		Element child = new Element(name, parent.getNamespace());

		parent.addContent(child);
		return child;
	}

	public static Element createChild(Element parent, String name, String namespace)
	{
		// The namespace is built from a URI alone, with no prefix.
		Element child = new Element(name, Namespace.getNamespace(namespace));
		parent.addContent(child);
		return child;
	}

	public static void createChildWithText(Element parent, String name, String text)
	{
		Element child = createChild(parent, name);
		// Null or empty text leaves an empty element; the child is added either way.
		if ((text != null) && (!"".equals(text)))
		{
			child.setText(text);
		}
	}

	public static void createChildWithText(Element parent, String name, String namespace,
			String text)
	{
		Element child = createChild(parent, name, namespace);
		if ((text != null) && (!"".equals(text)))
		{
			child.setText(text);
		}
	}

	public static void createChildWithText(Element parent, String name, boolean value)
	{
		Element child = createChild(parent, name);
		child.setText(value ? "True" : "False");
	}

	public static void createChildWithText(Element parent, String name, String namespace,
			boolean value)
	{
		Element child = createChild(parent, name, namespace);
		child.setText(value ? "True" : "False");

	}

	/**
	 * Unlike JDOM's getChild, absence is an error here, so callers can chain lookups without null
	 * checks.
	 */
	public static Element getChild(Element parent, String name)
		throws
		MalformedXMLException
	{
		Element child = parent.getChild(name);
		if (child == null)
		{
			throw new MalformedXMLException(name, parent);
		}
		return child;
	}

	public static Element getChild(Element parent, String name, String namespace)
		throws
		MalformedXMLException
	{
		Element child = parent.getChild(name, Namespace.getNamespace(namespace));
		if (child == null)
		{
			throw new MalformedXMLException(name, parent);
		}
		return child;
	}

	public static boolean hasChild(Element parent, String name)
	{
		return (parent.getChild(name) != null);
	}

	public static boolean hasChild(Element parent, String name, String namespace)
	{
		return (parent.getChild(name, Namespace.getNamespace(namespace)) != null);
	}

	public static Element getFirstChild(Element parent)
		throws
		MalformedXMLException
	{
		if (parent.getChildren().isEmpty())
		{
			throw new MalformedXMLNoChildrenException(parent);
		}
		else
		{
			return (Element)parent.getChildren().iterator().next();
		}
	}

	/**
	 * The name is not compared: index counts all element children, so index 1 returns the second
	 * child whatever its tag, and name only appears in the exception raised when there are too few
	 * children.
	 */
	public static Element getChild(Element parent, String name, int index)
		throws
		MalformedXMLException
	{
		int i = 0;
		for (Element child: (List<Element>) parent.getChildren())
		{
			if (i == index)
			{
				return child;
			}
			i++;
		}

		throw new MalformedXMLNoChildrenException(parent, name, index);

	}

	public static String getChildText(Element parent, String name)
		throws
		MalformedXMLException
	{
		Element child = getChild(parent, name);
		return child.getText();
	}

	public static boolean getChildTextAsBoolean(Element parent, String name)
		throws
		MalformedXMLException
	{
		Element child = getChild(parent, name);
		// Any text other than a case-insensitive "true", including "1" or an empty element, reads
		// as false.
		return Boolean.valueOf(child.getText());
	}

	public static int getChildTextAsInteger(Element parent, String name)
		throws
		MalformedXMLException
	{
		Element child = getChild(parent, name);
		// Non-numeric text throws NumberFormatException directly rather than a
		// MalformedXMLException, unlike getAttributeValueAsInteger.
		return Integer.valueOf(child.getText());
	}

	public static String getChildText(Element parent, String name, String namespace)
		throws
		MalformedXMLException
	{
		Element child = getChild(parent, name, namespace);
		return child.getText();
	}

	public static boolean getChildTextAsBoolean(Element parent, String name, String namespace)
		throws
		MalformedXMLException
	{
		Element child = getChild(parent, name, namespace);
		return Boolean.valueOf(child.getText());
	}

	public static int getChildTextAsInteger(Element parent, String name, String namespace)
		throws
		MalformedXMLException
	{
		Element child = getChild(parent, name, namespace);
		return Integer.valueOf(child.getText());
	}

	public static String getAttributeValueAsString(Element node, String attrName)
		throws
		MalformedXMLException
	{
		Attribute attr = node.getAttribute(attrName);

		if (attr == null)
		{
			throw new MalformedXMLAttributeException(attrName, node);
		}
		else
		{
			return attr.getValue();
		}
	}

	public static boolean getAttributeValueAsBoolean(Element node, String attrName)
		throws
		MalformedXMLException
	{
		return Boolean.valueOf(getAttributeValueAsString(node, attrName));
	}

	public static int getAttributeValueAsInteger(Element node, String attrName)
		throws
		MalformedXMLException
	{
		String strValue = getAttributeValueAsString(node, attrName);
		try
		{
			// Parse failures become MalformedXMLAttributeException, naming Integer as the expected
			// type.
			return Integer.parseInt(strValue);
		}
		catch (NumberFormatException e)
		{
			throw new MalformedXMLAttributeException(attrName, node, Integer.class);
		}
	}

	public static String tryGetAttributeValueAsString(Element node, String attrName,
			String defaultValue)
	{
		Attribute attr = node.getAttribute(attrName);

		if (attr == null)
		{
			return defaultValue;
		}
		else
		{
			return attr.getValue();
		}
	}

	public static boolean tryGetAttributeValueAsBoolean(Element node, String attrName,
			boolean defaultValue)
	{
		// The default is turned into "true" or "false" and parsed back; a present attribute with
		// any value other than a case-insensitive "true" gives false whatever the default.
		return Boolean.valueOf(tryGetAttributeValueAsString(node, attrName,
				Boolean.toString(defaultValue)));
	}

	/**
	 * Builds a slash-separated path by recursing up to the root, where the null parent yields ".";
	 * for <a><b/></a>, element b gives "./a/b".
	 */
	public static String xmlPath(Element element) {
		if(element == null) return ".";
		return xmlPath(element.getParentElement())+"/"+element.getName();
	}
}
