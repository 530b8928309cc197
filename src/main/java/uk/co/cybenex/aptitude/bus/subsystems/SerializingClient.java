package uk.co.cybenex.aptitude.bus.subsystems;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import uk.co.cybenex.aptitude.bus.io.BufferedSocketWriter;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.network.Hub;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.network.SocketConnection;
import uk.co.cybenex.aptitude.bus.network.SubsystemNotFoundException;
import uk.co.cybenex.aptitude.bus.serialization.SerializableMessage;
import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IMessage;

/**
 * Base class for subsystems using messages derived from <code>IMessage</code> interface.
 */
public class SerializingClient extends ConversationClient
{
    /**
     * Subsystem that sends one IMessage and blocks for the reply matching its correlation id.
     */
    private static Logger LOGGER           = LogUtil.getLogger();
    private static final long serialVersionUID = -5366369543409103806L;

    public int               subsystemVersion;

    /**
     * Constructor with subsystem identification and version
     * 
     * @param subsystemId
     *            Id of the subsystem
     * @param subsystemVersion
     *            Version of the subsystem
     */
    public SerializingClient(int subsystemId, int subsystemVersion, Hub hub)
    {
        super(subsystemId, hub);
        this.subsystemVersion = subsystemVersion;
    }

    /**
     * Transmits the objects to remote peer and wait for reply from the <code>subsystemId</code> for this connection.
     * Performs thread safe serialization to the remote peer and does socket timeout control
     * 
     * @param request
     *            Message to be transmitted to remote peer
     * @param peer
     *            Peer to whom the message is to be transmitted
     * @param timeout
     *            Timeout when the conversation is considered unfinished
     * @return The response received within timeout
     * @throws TimeoutException
     *             The timeout expired
     * @throws IOException
     *             General IO error occurred
     * @throws ClassNotFoundException
     *             The message received was not of the expected class
     */
    public IMessage transmit(IMessage request, Peer peer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException, SubsystemNotFoundException
    {
        // Sockets:
        if (peer == null)
            throw new IOException("Unknown peer");

        // Checked before registration, so a missing connection leaves no conversation entry
        // behind.
        SocketConnection connection = peer.getConnection();
        if (connection == null)
            throw new IOException("Disconnected");

        // Message:
        SerializableMessage outputMessage = new SerializableMessage(subsystemId, subsystemVersion, request);

        // Transmission:
        Long correlationId = outputMessage.getHeader().getCorrelationId();

        // Registered before writing so a reply that arrives during or right after the write is not
        // lost.
        registerConversation(correlationId);

        BufferedSocketWriter writer = new BufferedSocketWriter(connection);
        try
        {
            // Holding the write lock keeps concurrent senders from interleaving their bytes on the
            // shared connection.
            connection.lockWrite();
            try
            {
                // Write the message:
                outputMessage.write(new StreamWriter(writer), timeout);
            }
            finally
            {
                // Flushed even when the write throws, so whatever was buffered is pushed out
                // before the lock is released. If the write fails, the registered conversation is
                // left in place.
                writer.flush();
            }
        }
        finally
        {
            connection.unlockWrite();
        }

        IMessage response = null;

        // Marks any failure while waiting, including a timeout, so the finally block drops the
        // connection. A late reply then cannot arrive on it and be mistaken for a later request's
        // reply.
        boolean exCaught = false;
        try
        {
            ConversationResponse conversationResponse = getConversationResponse(peer, correlationId, timeout);

            response = conversationResponse.getMessage();
        }
        catch (IOException e)
        {
            exCaught = true;
            throw e;
        }
        catch (TimeoutException e)
        {
            exCaught = true;
            throw e;
        }
        catch (ClassNotFoundException e)
        {
            exCaught = true;
            throw e;
        }
        catch (SubsystemNotFoundException e)
        {
            exCaught = true;
            throw e;
        }
        finally
        {
            if (exCaught)
            {
                try
                {
                    // Errors while disconnecting are only logged, so the original exception still
                    // reaches the caller.
                    connection.disconnect();
                }
                catch (Throwable t)
                {
                    LOGGER.fatal(t);
                }
            }
        }
        return response;
    }
}
