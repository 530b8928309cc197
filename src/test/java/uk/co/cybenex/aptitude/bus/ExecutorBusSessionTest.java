/*
 * Exercises ExecutorBusSession as a caller uses it, against the bus server process from the
 * StandInServer class rule. It covers connecting through end points read from XML, business login
 * and logout, master and slave sessions, log events sent directly and through the log4j appender,
 * and service calls with data objects. Each test opens sessions with its own session ids and
 * disconnects them at the end. Lines the server prints confirm what it received, and connection
 * failures are checked through the cause message of the BusException.
 */
package uk.co.cybenex.aptitude.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.ClassRule;
import org.junit.Test;

import uk.co.cybenex.aptitude.StandInServer;
import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.bus.protocol.AptitudeServiceType;
import uk.co.cybenex.aptitude.bus.protocol.LoginErrorReason;
import uk.co.cybenex.aptitude.bus.protocol.LogEventRequest;
import uk.co.cybenex.aptitude.bus.protocol.SecurityContext;
import uk.co.cybenex.aptitude.bus.protocol.exceptions.BusServerException;
import uk.co.cybenex.aptitude.bus.protocol.exceptions.BusinessLoginException;
import uk.co.cybenex.aptitude.bus.response.ServiceCallResponseWrapper;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.endpoint.BusServerEndPoint;
import uk.co.cybenex.aptitude.endpoint.BusServerEndPointFactory;
import uk.co.cybenex.aptitude.endpoint.EndPoints;
import uk.co.cybenex.aptitude.endpoint.IEndPoint;
import uk.co.cybenex.aptitude.log.LogPriority;
import uk.co.cybenex.aptitude.log.LogSource;
import uk.co.cybenex.aptitude.xml.ExecutionDataObjectFactory;

/**
 * The executor session and the log4j appender, run as a caller runs them, against the stand-in.
 */
public class ExecutorBusSessionTest {

    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Returns a port that was free a moment ago and has no listener once the probe closes, used as
     * an unreachable end point.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static ExecutorBusSession connect(String project, String sessionId) throws Exception {
        return ExecutorBusSession.connect(null, project, sessionId, "127.0.0.1", "127.0.0.1", server.port, 5000, 1, 0);
    }

    @Test
    public void endPointsFromXmlSkipADeadOneAndNeedTheProjectRegistered() throws Throwable {
        String file = "endpoints-test.xml";
        // The file goes into target/test-classes, the root of the test class path, before
        // EndPoints reads it by name.
        try (FileWriter out = new FileWriter("target/test-classes/" + file)) {
            out.write("<EndPoints><BusServer><Address>127.0.0.1</Address><Port>" + deadPort() + "</Port></BusServer>"
                    + "<BusServer><Address>127.0.0.1</Address><Port>" + server.port + "</Port></BusServer></EndPoints>");
        }
        // The factory is registered before the file is read; the loop below casts every end point
        // to BusServerEndPoint.
        BusServerEndPointFactory.register();
        List<BusServerEndPoint> buses = new ArrayList<BusServerEndPoint>();
        for (IEndPoint endPoint : new EndPoints(getClass(), file)) {
            buses.add((BusServerEndPoint) endPoint);
        }
        // Both entries are kept even though the first has no listener.
        assertEquals(2, buses.size());

        // The dead end point comes first, so a connected session shows that connect moved on to
        // the second one.
        ExecutorBusSession session = ExecutorBusSession.connect(null, "Finance/Payments", "e1", "127.0.0.1", buses, 5000, 1, 0);
        assertTrue(session.isConnected());
        session.disconnect();

        try {
            // Reaching a server is not enough: a project the server does not know makes connect
            // fail.
            ExecutorBusSession.connect(null, "Finance/Nothing", "e2", "127.0.0.1", buses, 5000, 1, 0);
            fail("an unregistered project must not be connected to");
        } catch (BusException e) {
            assertEquals("{NotConnectedMessage}", e.getCause().getMessage());
        }
        try {
            // Only the dead end point is offered, with 2 and 10 in place of 1 and 0, and connect
            // ends in the same failure.
            ExecutorBusSession.connect(null, "Finance/Payments", "e3", "127.0.0.1", buses.subList(0, 1), 5000, 2, 10);
            fail("no end point is reachable");
        } catch (BusException e) {
            assertEquals("{NotConnectedMessage}", e.getCause().getMessage());
        }
        try {
            // the server answers the check of a removed project with an error
            ExecutorBusSession.connect(null, "Logistics/Archive", "e4", "127.0.0.1", buses, 5000, 1, 0);
            fail("a removed project must not be connected to");
        } catch (BusException e) {
            assertEquals("{NotConnectedMessage}", e.getCause().getMessage());
        }
        // an end point that takes the connection but never acknowledges it is left, and its socket closed
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listening socket queues the connection, but nothing accepts it until connect has
            // returned, so the first end point never answers.
            List<BusServerEndPoint> silentFirst = Arrays.asList(new BusServerEndPoint("127.0.0.1", silent.getLocalPort()), buses.get(1));
            ExecutorBusSession.connect(null, "Finance/Payments", "e5", "127.0.0.1", silentFirst, 1000, 1, 0).disconnect();
            // readAllBytes returns at end of stream, which comes only once the client closes the
            // connection it left; if that connection stayed open, the 5000 ms read timeout would
            // throw and fail the test.
            try (Socket unanswered = silent.accept()) {
                unanswered.setSoTimeout(5000);
                unanswered.getInputStream().readAllBytes();
            }
        }
    }

    @Test
    public void businessLoginRefreshAndLogout() throws Exception {
        ExecutorBusSession session = connect("Finance/Payments", "b1");
        try {
            // The refusal is a BusinessLoginException whose reason is BadPassword.
            session.login("alice", "nope", "", "", true, false);
            fail("a wrong password must be refused");
        } catch (BusinessLoginException e) {
            assertEquals(LoginErrorReason.BadPassword, e.getErrorReason());
        }
        try {
            // Refreshing the security context before any successful login fails on the server
            // side.
            session.refreshSecurityContext();
            fail("a session not logged in has no context");
        } catch (BusServerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not logged in"));
        }
        // The returned context carries the user name and the groups Clerks and Auditors, in that
        // order; a refresh afterwards returns the roles Viewer and Approver.
        SecurityContext context = session.login("alice", "wonderland", "Clerks", "", true, false);
        assertEquals("alice", context.getUserName());
        assertArrayEquals(new String[] {"Clerks", "Auditors"}, context.getGroups());
        assertArrayEquals(new String[] {"Viewer", "Approver"}, session.refreshSecurityContext().getRoles());
        session.logout();
        // The server prints "BusinessLogout true" once it has handled the logout.
        server.awaitLine("BusinessLogout true");
        session.disconnect();
    }

    @Test
    public void slaveAttachesToAKnownMasterSessionOnly() throws Exception {
        // The master session logs in first; the slave, on another project, then attaches to it by
        // the master's session id and project.
        ExecutorBusSession master = connect("Finance/Payments", "master-1");
        master.login("alice", "wonderland", "", "", true, false);
        ExecutorBusSession slave = connect("Finance/Invoices", "slave-1");
        slave.attachToMasterSession("master-1", "Finance/Payments");
        slave.detachFromMasterSession();
        try {
            // After detaching, an unknown master session id is refused with the server's exact
            // message.
            slave.attachToMasterSession("nobody", "Finance/Payments");
            fail("an unknown master session must be refused");
        } catch (BusServerException e) {
            assertEquals("Unknown master session 'nobody'", e.getMessage());
        }
        master.disconnect();
        slave.disconnect();
    }

    @Test
    public void loggingEventsReachTheServerDirectlyAndThroughTheAppender() throws Exception {
        ExecutorBusSession session = connect("Finance/Payments", "log-1");
        // A directly sent event returns true, and the server prints its source, priority and level
        // ahead of the text.
        assertTrue(session.sendLoggingEventToBus(new LogEventRequest("disk nearly full", LogSource.EXE, LogPriority.LM_WARNING, 60)));
        server.awaitLine("LogEvent [EXE, LM_WARNING, level 60] disk nearly full");
        session.disconnect();

        // Configures log4j from properties: logger appender.test at INFO writes to BUS, which
        // reaches the rule's server with timeout 5, one reconnect attempt and reconnect period 0.
        Properties config = new Properties();
        config.setProperty("log4j.logger.appender.test", "INFO, BUS");
        config.setProperty("log4j.appender.BUS", "uk.co.cybenex.aptitude.log.AptBusServerAppender");
        config.setProperty("log4j.appender.BUS.Host", "127.0.0.1");
        config.setProperty("log4j.appender.BUS.Port", String.valueOf(server.port));
        config.setProperty("log4j.appender.BUS.Timeout", "5");
        config.setProperty("log4j.appender.BUS.ReconnectAttempts", "1");
        config.setProperty("log4j.appender.BUS.ReconnectPeriod", "0");
        PropertyConfigurator.configure(config);
        Logger.getLogger("appender.test").info("order 42 booked");
        // The appender's event arrives with source WS, priority LM_INFO and level 45, with the
        // logger name appended to the text.
        server.awaitLine("LogEvent [WS, LM_INFO, level 45] order 42 booked from logging class: appender.test");
        // Removing the appender stops later logging on this logger from reaching the server.
        Logger.getLogger("appender.test").removeAllAppenders();
    }

    @Test
    public void echoServiceReturnsTheDataObjectSentAndAnUnknownServiceFails() throws Throwable {
        DataFormatRegistry registry = new DataFormatRegistry(
                ExecutionDataObjectFactory.readDefinitions(new FileInputStream("examples/data/formats.xml")));
        DataObjectMessage order = ExecutionDataObjectFactory.readDO(new FileInputStream("examples/data/order.xml"));
        // Unlike the other tests' sessions, this one gets the format registry read from the
        // example XML files.
        ExecutorBusSession session = ExecutorBusSession.connect(registry, "Finance/Payments", "svc-1", "127.0.0.1",
                "127.0.0.1", server.port, 5000, 1, 0);

        ServiceCallResponseWrapper response = session.callAptitudeService("Payments", "OrderEcho",
                AptitudeServiceType.Microflow, "Input", order, "", "", Locale.UK);
        // The echoed output carries the input's name, and its root segment holds the order's
        // values: number ORD-42 and "ink" as the item of the second line.
        assertEquals("Input", response.getOutputName());
        DataSegmentValues echoed = response.getMessage().getRoot().get(0);
        assertEquals("ORD-42", echoed.getValue("Number").getValueAsString());
        assertEquals("ink", echoed.getSegmentValues("Lines").get(1).getValue("Item").getValueAsString());

        // Passing the order twice makes the server report two inputs for the call.
        session.callAptitudeService("Payments", "OrderEcho", AptitudeServiceType.Microflow, "Input", order, order,
                "", "", Locale.UK);
        server.awaitLine("BPCall OrderEcho on Finance/Payments inputs 2 -> echo");
        try {
            // An unknown service fails with the server's exact message.
            session.callAptitudeService("Payments", "Nothing", AptitudeServiceType.Microflow, "Input", order, "", "", Locale.UK);
            fail("an unknown service must fail");
        } catch (BusServerException e) {
            assertEquals("Unknown service 'Nothing'", e.getMessage());
        }
        session.disconnect();
    }
}
