/*
 * Runs one echo round trip against a bus server whose host and port come from the command line. It
 * loads data formats and an order data object from XML files under examples/data, then connects an
 * executor session for the Finance/Payments project and logs in. It calls the OrderEcho microflow
 * with the order as "Input" and prints the returned data object as an indented tree. A finally
 * block disconnects the session whatever happens, but logout runs only when the login and the call
 * both succeed.
 */
package example;

import java.io.FileInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.cybenex.aptitude.bus.DataFormatRegistry;
import uk.co.cybenex.aptitude.bus.ExecutorBusSession;
import uk.co.cybenex.aptitude.bus.protocol.AptitudeServiceType;
import uk.co.cybenex.aptitude.bus.response.ServiceCallResponseWrapper;
import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.xml.ExecutionDataObjectFactory;

/**
 * Example: reads a data object from XML, connects an executor session, logs in, calls the echo
 * service and prints the values that come back.
 *
 * Usage: EchoServiceExample HOST PORT
 */
public class EchoServiceExample {

    public static void main(String[] args) throws Throwable {
        DataFormatRegistry registry = new DataFormatRegistry(
                ExecutionDataObjectFactory.readDefinitions(new FileInputStream("examples/data/formats.xml")));
        DataObjectMessage order = ExecutionDataObjectFactory.readDO(new FileInputStream("examples/data/order.xml"));

        // args[0] is the host and args[1] the port; a missing or non-numeric port fails here with
        // an exception before any connection is tried.
        ExecutorBusSession session = ExecutorBusSession.connect(registry, "Finance/Payments", "example-session",
                "127.0.0.1", args[0], Integer.parseInt(args[1]), 5000, 1, 0);
        try {
            System.out.println("Logged in as " + session.login("alice", "wonderland", "", "", true, false).getUserName());
            ServiceCallResponseWrapper response = session.callAptitudeService("Payments", "OrderEcho",
                    AptitudeServiceType.Microflow, "Input", order, "", "", Locale.UK);
            System.out.println("Output '" + response.getOutputName() + "':");
            // Only the first root segment is printed, starting two spaces in.
            print(response.getMessage().getRoot().get(0), "  ");
            session.logout();
        } finally {
            session.disconnect();
        }
    }

    /**
     * Prints the segment name, then one line per attribute of its definition, then every child of
     * every subsegment list one level deeper; each level adds two spaces, so a root printed at two
     * spaces shows its attributes at four and its children's names at four.
     */
    private static void print(DataSegmentValues values, String indent) {
        System.out.println(indent + values.getSegmentDefinition().getName());
        for (Attribute attribute : values.getSegmentDefinition().getAttributes()) {
            System.out.println(indent + "  " + attribute.getName() + " = " + values.getValue(attribute.getName()).getValueAsString());
        }
        for (Map.Entry<String, List<DataSegmentValues>> sub : values.getSubsegments().entrySet()) {
            for (DataSegmentValues child : sub.getValue()) {
                print(child, indent + "  ");
            }
        }
    }
}
