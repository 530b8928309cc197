/*
 * Runs the StartProjects and StopProjects programs through their main methods against the bus
 * server process started by the StandInServer class rule. It checks both the console text they
 * print and the state changes the server process reports. Two more cases check that a wrong server
 * name and a wrong password each end in a BusException carrying the server's reason.
 */
package com.galrotro.appsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;

import uk.co.cybenex.aptitude.StandInServer;
import uk.co.cybenex.aptitude.bus.exceptions.BusException;
import uk.co.cybenex.aptitude.dpe.bus.AptitudeBusSession;

/**
 * StartProjects and StopProjects run through their main against the stand-in bus server process.
 */
public class ProjectsProgramsTest {

    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Program arguments in order: host, the rule's port, 5000 and the server name.
     */
    private static String[] args(String serverName) {
        return new String[] {"127.0.0.1", String.valueOf(server.port), "5000", serverName};
    }

    /**
     * Captures what main prints by pointing System.out at a buffer; the finally block restores the
     * console even when main throws, so later tests print normally.
     */
    private static String runMain(boolean start) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            if (start) {
                StartProjects.main(args(StandInServer.SERVER_NAME));
            } else {
                StopProjects.main(args(StandInServer.SERVER_NAME));
            }
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    public void startThenStopChangesEveryProjectsState() throws Exception {
        String started = runMain(true);
        // Carriage returns are dropped so the expected text also matches where println ends lines
        // with CR LF.
        assertEquals("Started : \tFinance\\Payments\nStarted : \tFinance\\Invoices\nStarted : \tLogistics\\Shipping\n",
                started.replace("\r", ""));
        server.awaitLine("Finance\\Payments -> Running");
        server.awaitLine("Logistics\\Shipping -> Running");

        String stopped = runMain(false);
        // Counts markers by splitting: three "Stopped : " markers, each followed by a project
        // name, give four parts, hence the minus one.
        assertEquals(3, stopped.split("Stopped : ").length - 1);
        assertTrue(stopped.contains("Stopped : \tFinance\\Invoices"));
        server.awaitLine("Finance\\Invoices -> Stopped");
        server.awaitLine("Logistics\\Shipping -> Stopped");
    }

    @Test
    public void wrongServerNameEndsWithTheServersReason() throws Exception {
        try {
            StartProjects.main(args("OTHER"));
            fail("a wrong server name must not be accepted");
        } catch (BusException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown Aptitude Server 'OTHER'"));
        }
    }

    @Test
    public void refusedLoginEndsWithTheDenyReason() throws Exception {
        try {
            // Connects directly with a wrong password as the last argument, so the refusal
            // surfaces from connect itself.
            new AptitudeBusSession().connect("127.0.0.1", server.port, 5000, "s", "127.0.0.1",
                    StandInServer.SERVER_NAME, "admin", "Administrators", "wrong");
            fail("a wrong password must be refused");
        } catch (BusException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid user name or password"));
        }
    }
}
