/*
 * Starts every project a bus server reports: it connects with operating-system authentication,
 * fetches the project list, starts each project in list order, printing its name, and then
 * disconnects. The arguments are host, port, timeout and server name, in that order.
 */
package com.galrotro.appsvr;

import java.util.List;

import uk.co.cybenex.aptitude.dpe.bus.AptitudeBusSession;
import uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection;
import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;

/**
 * Start all projects on Aptitude Server.
 */

public class StartProjects {

    public static void main(String[] args) throws Exception {
        String busHost = args[0];
        int busPort = Integer.parseInt(args[1]);
        long busTimeout = Long.parseLong(args[2]);
        String serverName = args[3];

        AptitudeBusSession session = new AptitudeBusSession();
        IBusServerConnection conn = session.connectByOSAuth(busHost, busPort,
                busTimeout, "session_id", busHost, serverName, "");

        List<AptitudeServerProjectId> list = conn.getProjectsList();

        for (AptitudeServerProjectId id : list) {
            // If starting one project throws, the loop stops there and the projects after it in
            // the list are not started.
            conn.startProject(id);
            System.out.println("Started : " + String.format("\t%s\\%s", id.getFolderName(), id.getProjectName()));
        }
        conn.disconnect();
    }

}
