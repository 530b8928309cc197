/*
 * Carries one log event (message text, source, priority and a numeric level) as a bus message.
 * write sends the four fields in a fixed order, encoding the two enums by their integer mnemonics,
 * and read consumes them in the same order, mapping each mnemonic back through that enum's lookup.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.log.LogPriority;
import uk.co.cybenex.aptitude.log.LogSource;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.LogEventRequest")
public class LogEventRequest implements IMessage
{
    private String m_sEventMessage = "";
    private LogSource m_eLogSource = LogSource.UNKNOWN;
    private LogPriority m_eLogPriority = LogPriority.LM_ERROR;
    private int m_nNumericLevel = 50;


    /**
     * The only constructor assigns all four fields, so the initial values above apply only until
     * it runs.
     */
    public LogEventRequest(String sEventMessage, LogSource eLogSource, LogPriority eLogPriority, int nNumericLevel)
    {
        m_sEventMessage = sEventMessage;
        m_eLogSource = eLogSource;
        m_eLogPriority = eLogPriority;
        m_nNumericLevel = nNumericLevel;
    }

    public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        m_sEventMessage = deserializer.readString(timeout);
        // Source and priority travel as ints, and getByMnemonic turns them back, so both ends must
        // share the same mnemonic numbering.
        m_eLogSource = LogSource.getByMnemonic(deserializer.readInt(timeout));
        m_eLogPriority = LogPriority.getByMnemonic(deserializer.readInt(timeout));
        m_nNumericLevel = deserializer.readInt(timeout);
    }

    public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
    {
        // This order must mirror read: message, source, priority, then level; reordering either
        // side misaligns every later field.
        serializer.write(m_sEventMessage, timeout);
        serializer.write(m_eLogSource.getMnemonic(), timeout);
        serializer.write(m_eLogPriority.getMnemonic(), timeout);
        serializer.write(m_nNumericLevel, timeout);
    }
}
