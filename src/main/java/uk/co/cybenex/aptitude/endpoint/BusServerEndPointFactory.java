/*
 * Builds bus server end points from "BusServer" XML elements by reading their Address and Port
 * children. The static block registers one instance with EndPoints, and calling the empty
 * register() triggers class initialisation and so that registration.
 */
package uk.co.cybenex.aptitude.endpoint;

import org.jdom.Element;

import uk.co.cybenex.aptitude.exceptions.MalformedXMLException;
import uk.co.cybenex.aptitude.xml.XMLHelper;

public class BusServerEndPointFactory implements IEndPointFactory {

	static {
		// registerFactory keeps the first factory stored under a given XML name and ignores later
		// ones.
		EndPoints.registerFactory(new BusServerEndPointFactory());
	}

	public static void register() { }

	private static final String BUS_SERVER = "BusServer";
	private static final String ELEM_ADDRESS = "Address";
	private static final String ELEM_PORT = "Port";

	@Override
	public String getXmlName() {
		return BUS_SERVER;
	}

	@Override
	public IEndPoint create(Element xml) throws MalformedXMLException {
		String address = XMLHelper.getChildText(xml, ELEM_ADDRESS);
		int port = XMLHelper.getChildTextAsInteger(xml, ELEM_PORT);
		return new BusServerEndPoint(address, port);
	}
}
