/*
 * Matches replies to requests by correlation id. A caller registers an id before sending;
 * `handleMessage` completes the matching `ConversationResponse`; `getConversationResponse` waits
 * on it and then removes the entry on every outcome. Replies whose id is not registered, or was
 * already removed, are dropped. The map is guarded by its own monitor, and the wait happens
 * outside that lock so `handleMessage` can still deliver.
 */
package uk.co.cybenex.aptitude.bus.subsystems;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.network.Hub;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.network.Subsystem;
import uk.co.cybenex.aptitude.bus.network.SubsystemNotFoundException;
import uk.co.cybenex.aptitude.bus.serialization.SerializableMessage;

public class ConversationClient extends Subsystem
{
    private static final long                  serialVersionUID = 1583208113720482613L;
    private Map<Long, ConversationResponse>    conversations    = new HashMap<>();

    public ConversationClient(int subsystemId, Hub hub)
    {
        super(subsystemId, hub);
    }

    /**
     * Must be called before the request is written, or a fast reply finds no entry and is lost.
     */
    protected void registerConversation(Long correlationId)
    {
        synchronized (conversations)
        {
            conversations.put(correlationId, new ConversationResponse());
        }
    }

    @Override
    protected void handleMessage(SerializableMessage msg, Peer peer)
    {
        synchronized (conversations)
        {
            ConversationResponse conversation = conversations.get(msg.getHeader().getCorrelationId());
            if (conversation != null)
            {
                conversation.setResponse(msg.getHeader(), msg.getMessage());
            }
        }
    }

    public ConversationResponse getConversationResponse(Peer peer, long correlationId, Date dtTimeout) throws TimeoutException, IOException, ClassNotFoundException, SubsystemNotFoundException
    {

        ConversationResponse response = null;
        synchronized (conversations)
        {
            response = conversations.get(correlationId);
        }

        // Thrown both for an id that was never registered and for one already consumed by an
        // earlier call.
        if (response == null)
            throw new IOException("Conversation not registered");

        // -1 waits without limit; an already expired deadline still waits only briefly
        long timeoutInMilliseconds = -1L;
        if (dtTimeout != null)
            timeoutInMilliseconds = Math.max(1L, dtTimeout.getTime() - System.currentTimeMillis());

        try
        {
            response.awaitResponse(timeoutInMilliseconds);

            // A null message after the wait means the latch was not released in time; a reply
            // whose payload is null is reported the same way.
            if (response.getMessage() == null)
                throw new TimeoutException();

            return response;
        }
        catch (InterruptedException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        finally
        {
            synchronized (conversations)
            {
                // Removing in `finally` frees the entry after success, timeout or interruption, so
                // a late reply is ignored.
                conversations.remove(correlationId);
            }
        }
    }
}
