/*
 * Collects the entries that one provider offers to `ProtocolDictionary`, keyed by each class's
 * `@MessageId` value. Subclasses add classes through `addSerializableHandler`.
 */
package uk.co.cybenex.aptitude.bus.serialization.dictionary;

import java.util.HashMap;
import java.util.Map;

import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.MessageId;

public abstract class SerializableHandlersDictionaryService
{
    private Map<String, Class<? extends IMessage>> handlers    = new HashMap<>();

    private static String getHandlerIdForSerializableClass(Class<? extends IMessage> clazz)
    {
        MessageId serializable =  clazz.getAnnotation(MessageId.class);
        return serializable != null ? serializable.value() : null;
    }

    protected void addSerializableHandler(Class<? extends IMessage> clazz)
    {
        String id = getHandlerIdForSerializableClass(clazz);
        // Classes without the annotation are dropped, and a repeated id keeps the last class
        // added.
        if (id != null)
            handlers.put(id, clazz);
    }

    public Map<String, Class<? extends IMessage>> getAvailableSerializableHandlers()
    {
        // Returns the backing map itself, not a copy.
        return handlers;
    }

    public abstract String serialiazbleHandlersPackageName();
}
