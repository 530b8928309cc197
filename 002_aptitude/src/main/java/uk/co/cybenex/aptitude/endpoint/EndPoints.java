package uk.co.cybenex.aptitude.endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.log.LogUtil;

/**
 * A list of end points to connect to discover all the services and topics that
 * are available to the client.
 */
public class EndPoints extends ArrayList<IEndPoint> {

	/**
	 * Keyed by XML element name. All access is guarded by the EndPoints class lock.
	 */
	private static Map<String, IEndPointFactory> factories = new HashMap<String, IEndPointFactory>();

	/** Register a new end point factory. (Can be called from a static initialisation sequence.)
	 *
	 * @param factory New factory
	 */
	public static synchronized void registerFactory(IEndPointFactory factory) {
		if(factory == null) return;
		// The first factory registered for a name wins. Later ones with the same name are ignored,
		// not replaced.
		IEndPointFactory prev = factories.get(factory.getXmlName());
		if(prev == null) {
			LogUtil.getLogger().info("Registering Bus server end point factory: " + factory.getXmlName());
			factories.put(factory.getXmlName(), factory);
		}
	}

	/** Default constructor. Requires XML file path to load.
	 *
	 * @param classWithAccess	A class that what access to the client class path that can provide access to the resource
	 * @param filePath			The path to the client configuration XML file.
	 * @throws JDOMException		Cannot read or parse XML
	 * @throws IOException		Cannot open file
	 * @throws MalformedXMLException	Missing configuration data
	 */
	public EndPoints(Class<?> classWithAccess, String filePath) throws JDOMException, IOException, MalformedXMLException {
		loadFromFile(classWithAccess, filePath);
	}

	private void loadFromFile(Class<?> classWithAccess, String filePath) throws JDOMException, IOException, MalformedXMLException {
		InputStream in = null;
		try {
			in = classWithAccess.getClassLoader().getResourceAsStream(filePath);
			loadFromStream(in);
		}
		finally {
			if(in != null) in.close();
		}
	}

	private void loadFromStream(InputStream in) throws JDOMException, IOException, MalformedXMLException {
		if(in != null){
			// The parser runs non-validating, and the features below keep external entities and
			// the external DTD from being loaded.
			SAXBuilder xmlBuilder = new SAXBuilder(false);
			// Do not resolve external entities or DTDs
			xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = xmlBuilder.build(in);
			if(doc == null) return;
			Element docRoot = doc.getRootElement();
			if(docRoot == null) return;

			// Only direct children of the root are read. Elements with no registered factory are
			// skipped silently.
			for(Element epElement : docRoot.getChildren()){
				loadEndPoint(epElement);
			}
		}
	}

	private void loadEndPoint (Element epElement) throws MalformedXMLException {
		// The lock matches registerFactory, so lookups never race a registration.
		synchronized(EndPoints.class){
			IEndPointFactory epf = factories.get(epElement.getName());
			if(epf != null) {
				add(epf.create(epElement));
			}
		}
	}
}
