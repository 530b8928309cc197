/*
 * Answers message version questions by calling the static CompatibilityMap helpers. The highest
 * compatible version comes from the server map, while the client support check does not use that
 * map.
 */
package uk.co.cybenex.aptitude.bus.network;

import uk.co.cybenex.aptitude.serialization.IMessageCompatibilityServiceProvider;

public class MessageCompatibilityService implements IMessageCompatibilityServiceProvider {

    /**
     * The map is static, so each new instance replaces it for all instances.
     */
    static CipfaCompatibilityMap _serverMap = new CipfaCompatibilityMap();

    public MessageCompatibilityService(CipfaCompatibilityMap serverMap) {
        _serverMap = serverMap;
    }

    @Override
    public int GetHighestCompatibleVersion(Class<?> classInfo) {
        return CompatibilityMap.GetHighestCompatibleVersion(_serverMap.getCompatibilityMap(), classInfo);
    }

    @Override
    public boolean IsClientSupportVersion(Class<?> classInfo, int version) {
        return CompatibilityMap.IsClientSupportVersion(classInfo, version);
    }
}
