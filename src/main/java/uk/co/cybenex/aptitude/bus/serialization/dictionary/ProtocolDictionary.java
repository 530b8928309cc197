/*
 * Keeps one process-wide, two-way mapping between message id strings and `IMessage` classes. The
 * static initializer fills it from the classes listed in two classpath property files.
 * `registerSerializableHandlers` and `addMessageClazz` write into the forward map, then rebuild
 * the reverse map from it. `getHandlerForId` throws when an id is unknown, while
 * `getIdForSerializableHandler` logs and returns null when a class is unknown. The public methods
 * other than `cleanup` synchronize on the class lock.
 */
package uk.co.cybenex.aptitude.bus.serialization.dictionary;

import java.util.HashMap;
import java.util.Map;

import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.MessageId;
import uk.co.cybenex.aptitude.serialization.exceptions.InvalidClassPointerException;

public class ProtocolDictionary
{
    private static Map<String, Class<? extends IMessage>>       serializableHandlers    = new HashMap<>();
    private static Map<Class<? extends IMessage>, String>       serializableHandlersRev = new HashMap<>();

    /**
     * Reads the bus-interface file first and the common file second, so a common entry with the
     * same id replaces the earlier one.
     */
    private static class CommonSerialzableDictionary extends ProtocolFromPropertyFilesService
    {
        private static final String BUS_INTERFACE_PROPERTY_FILE = "businterface.protocol.properties";
        private static final String COMMON_PROPERTY_FILE        = "common.protocol.properties";

        public CommonSerialzableDictionary()
        {
            loadFromFile(BUS_INTERFACE_PROPERTY_FILE);
            loadFromFile(COMMON_PROPERTY_FILE);
        }

        @Override
        public String serialiazbleHandlersPackageName()
        {
            return "Common Messages - Bus Interface";
        }
    }

    static
    {
        // Runs once, on first use of the class, so the bundled protocol entries are present before
        // any lookup.
        registerSerializableHandlers(new CommonSerialzableDictionary());
    }

    /**
     * After this, only classes registered later can be found, because the static initializer does
     * not run again.
     */
    public static void cleanup()
    {
        serializableHandlers.clear();
        serializableHandlersRev.clear();
    }

    public synchronized static void addMessageClazz(Class<? extends IMessage> clazz)
    {
        MessageId msgId = clazz.getAnnotation(MessageId.class);
        // A class without `@MessageId` is silently ignored; a class whose id is already present
        // replaces the earlier class.
        if (msgId != null && msgId.value() != null)
        {
            serializableHandlers.put(msgId.value(), clazz);
            buildReverseDictionary();
        }
    }

    public synchronized static void registerSerializableHandlers(SerializableHandlersDictionaryService service)
    {
        LogUtil.getLogger().trace("Registering serializable handlers '" + service.serialiazbleHandlersPackageName() + "' package.");

        // The service map is copied entry by entry, so later changes to the service's map are not
        // seen here.
        for (String id : service.getAvailableSerializableHandlers().keySet())
        {
            LogUtil.getLogger().trace("-> Registering handler for message type '" + id + "'");
            serializableHandlers.put(id, service.getAvailableSerializableHandlers().get(id));
        }

        buildReverseDictionary();
    }

    /**
     * Rebuilt from scratch on every change; if two ids point to the same class, `HashMap`
     * iteration order decides which id that class maps back to.
     */
    private static void buildReverseDictionary()
    {
        serializableHandlersRev.clear();
        for (String id : serializableHandlers.keySet())
            serializableHandlersRev.put(serializableHandlers.get(id), id);
    }

    public synchronized static Class<? extends IMessage> getHandlerForId(String id) throws InvalidClassPointerException
    {
        Class<? extends IMessage> clazz = serializableHandlers.get(id);
        if (clazz == null)
            throw new InvalidClassPointerException("Could not find handler for message with id = '" + id + "'.");
        return clazz;
    }

    public synchronized static String getIdForSerializableHandler(Class<? extends IMessage> clazz)
    {
        String handlerId = serializableHandlersRev.get(clazz);
        if (handlerId == null)
            LogUtil.getLogger().fatal("Could not find ID message for class '" + clazz.getCanonicalName() + "'.");
        return handlerId;
    }
}
