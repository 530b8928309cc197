/*
 * Describes where a service is found: its type, service, project and source names, and its hosting
 * folder and project. Every field is public final, set once by the constructor, and not checked.
 */
package uk.co.cybenex.aptitude.bus.protocol;

public class AptitudeServiceLocation {

    public AptitudeServiceLocation(AptitudeServiceType type, String serviceName, String projectName, String sourceName, String hostingFolder, String hostingProject) {
        this.type = type;
        this.serviceName = serviceName;
        this.projectName = projectName;
        this.sourceName = sourceName;
        this.hostingFolder = hostingFolder;
        this.hostingProject = hostingProject;
    }

    public final AptitudeServiceType type;
    public final String serviceName;
    public final String projectName;
    public final String sourceName;
    public final String hostingFolder;
    public final String hostingProject;
}
