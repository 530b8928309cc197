/*
 * Builds a list of end points from an XML resource by handing each child element of the document
 * root to a factory registered under that element's name. Factories live in a static map shared by
 * all instances, written by registerFactory and read during loading, both under the class lock.
 * Factories must be registered before the constructor runs, because elements with no matching
 * factory are skipped without error.
 */
package uk.co.cybenex.aptitude.endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.log.LogUtil;

public class EndPoints
	extends
	ArrayList<IEndPoint>
{

	/**
	 * Keyed by each factory's XML element name; only the first factory registered for a given name
	 * is kept.
	 */
	private static Map<String, IEndPointFactory> factories = new HashMap<>();

	public static synchronized void registerFactory(IEndPointFactory factory)
	{
		if (factory == null)
		{
			return;
		}
		IEndPointFactory prev = factories.get(factory.getXmlName());
		// A later factory with a name already present is ignored, so registering again cannot
		// replace the first one.
		if (prev == null)
		{
			LogUtil.getLogger().info(
				"Registering Bus server end point factory: " + factory.getXmlName());
			factories.put(factory.getXmlName(), factory);
		}
	}

	public EndPoints(Class<?> classWithAccess, String fileName)
		throws
		JDOMException,
		IOException,
		MalformedXMLException
	{
		loadFromFile(classWithAccess, fileName);
	}

	private void loadFromFile(Class<?> classWithAccess, String fileName)
		throws
		JDOMException,
		IOException,
		MalformedXMLException
	{
		InputStream stream = null;
		try
		{
			// A resource that cannot be found yields null, which loadFromStream treats as nothing
			// to read, leaving the list empty.
			stream = classWithAccess.getClassLoader().getResourceAsStream(fileName);

			loadFromStream(stream);
		}
		finally
		{
			if (stream != null)
				stream.close();
		}
	}

	private void loadFromStream(InputStream stream)
		throws
		JDOMException,
		IOException,
		MalformedXMLException
	{
		if (stream != null)
		{
			SAXBuilder builder = new SAXBuilder(false);
			Document document = builder.build(stream);
			if (document == null)
				return;
			Element root = document.getRootElement();
			if (root == null)
				return;

			// Children are visited in document order, so end points appear in the list in the same
			// order as in the file.
			for (Element c: (List<Element>) root.getChildren())
			{
				loadEndPoint(c);
			}
		}
	}

	private void loadEndPoint(Element c)
		throws
		MalformedXMLException
	{
		synchronized (EndPoints.class)
		{ // the static factories map is guarded by the class lock
			IEndPointFactory factory = factories.get(c.getName());
			if (factory != null)
			{
				add(factory.create(c));
			}
		}
	}
}
