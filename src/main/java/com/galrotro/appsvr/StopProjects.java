package com.galrotro.appsvr;

import java.util.List;

import uk.co.cybenex.aptitude.dpe.bus.AptitudeBusSession;
import uk.co.cybenex.aptitude.dpe.bus.IBusServerConnection;
import uk.co.cybenex.aptitude.metamodel.AptitudeServerProjectId;

public class StopProjects {

    public static void main(String[] args) throws Exception {
        String APTITUDE_BUS_HOST = args[0];
        int APTITUDE_BUS_PORT = Integer.parseInt(args[1]);
        long APTITUDE_BUS_TIMEOUT = Long.parseLong(args[2]);
        String APTITUDE_SERVER_NAME = args[3];

        AptitudeBusSession session = new AptitudeBusSession();
        IBusServerConnection conn = session.connectByOSAuth(APTITUDE_BUS_HOST, APTITUDE_BUS_PORT,
                APTITUDE_BUS_TIMEOUT, "session_id",
                APTITUDE_BUS_HOST, APTITUDE_SERVER_NAME, "");

        List<AptitudeServerProjectId> list = conn.getProjectsList();

        for (AptitudeServerProjectId id : list) {

            conn.stopProject(id);
            System.out.println("Stopped : " + String.format("\t%s\\%s", id.getFolderName(),
                    id.getProjectName()));
        }
        conn.disconnect();
    }

}
