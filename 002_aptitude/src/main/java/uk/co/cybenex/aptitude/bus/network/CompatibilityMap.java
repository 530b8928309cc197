/*
 * Serializes a table that maps message identifier strings to CompatibilityInfo values as a bus
 * message. The constructor seeds thirteen entries, each CompatibilityInfo(0, 1). read replaces
 * that content with the pairs held in the stream, and write emits the pairs in the same layout.
 * getCompatibilityMap exposes the live map, so a caller's edits are what the next write sends.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.AbstractMessage;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Mapa kompatybilnoci.
 */
@MessageId(value= "Cybenex.Aptitude.ServerInterop.Network.MultiSockets.CompatibilityMap")
public class CompatibilityMap extends AbstractMessage
{
    /**
     * Keys are message identifier strings; as a HashMap it gives write no fixed key order, so the
     * pair order on the wire may vary.
     */
    private Map<String, CompatibilityInfo> map;

    /**
     * Tworzy instancj mapy kompatybilnoci.     
     */
    public CompatibilityMap()
    {
        super();
        map = new HashMap<String, CompatibilityInfo>();

        map.put("Cybenex.Aptitude.Protocol.Common.CompatibilityMap", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.Protocol.Common.CompatibilityInfo", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.Protocol.Common.SubprotocolDefinition", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.BPCallRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.BPCallResponse", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.BusinessLoginRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.BusinessLogoutRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.GetObjectRoleRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.IsProjectRegisteredRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.RefreshSecurityContextRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.SessionEndRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.StartSharedSecuritySessionRequest", new CompatibilityInfo(0, 1));
        map.put("Cybenex.Aptitude.BusServerInterface.Protocol.StopSharedSecuritySessionRequest", new CompatibilityInfo(0, 1));
    }

    @Override
    public void read(IDeserializer deserializer, Date timeout, int version) throws TimeoutException, IOException, ClassNotFoundException
    {
        // Clearing first means the seeded defaults never survive a read: a stream with a count of
        // 0 leaves the map empty.
        map.clear();
        int count = deserializer.readInt(timeout);
        for (int i = 0; i < count; i++)
        {
            String key = deserializer.readString(timeout);
            // The cast throws ClassCastException if the stream holds some other message type at
            // this position.
            CompatibilityInfo val = (CompatibilityInfo)deserializer.readMessage(timeout, version);
            map.put(key, val);
        }
    }

    @Override
    public void write(ISerializer serializer, Date timeout, int version) throws TimeoutException, IOException
    {
        // The count must come before the pairs, because read takes its loop bound from this int;
        // each pair is then the key string followed by its nested message, matching read's order.
        serializer.write(map.size(), timeout);
        for (String key : map.keySet())
        {
            serializer.write(key, timeout);
            serializer.write(map.get(key), timeout, version);
        }
    }

    @Override
    public int getMessageVersion()
    {
        return 1;
    }

    /**
     * Zwraca map kompatybilnoci.
     * 
     * @return Map<String, CompatibilityInfo>
     */
    public Map<String, CompatibilityInfo> getCompatibilityMap()
    {
        // Returns the internal map itself, so changes made through it alter this message.
        return map;
    }
}
