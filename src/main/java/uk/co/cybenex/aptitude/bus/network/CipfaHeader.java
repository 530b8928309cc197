package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

/**
 * A Header whose read and write are entirely the base class's; this class adds accessors and a
 * fixed record size on top of it.
 */
public class CipfaHeader extends Header
{
    private static final long serialVersionUID = 1L;

    /*
     * Have the message type match those for cybenex header
     */
    public static int CipfaCoreSubsystemId = 0xF00D;

    // This id is per the NetworkProtocol such that subsystem ids mean the same
    // between versions...
    public static int CoreSubsystemId = 0;
    public static int CoreSubsystemVersion = 2;

    // the subsystem version
    public static int CipfaSubsystemVersion = 1;

    /*
     * Message Types, Syn is first message on port, Ack is only response to this
     * one message Core Subsystem Messages have a parameter when syn and no
     * parameter for ack...
     */
    public static int CoreMessageType = 0;
    public static int CoreMessageSyn = 1;
    public static int CoreMessageAck = 2;

    public CipfaHeader(int subsystemVersion, int subsystemId, int messageType)
    {
	super(subsystemVersion, subsystemId, messageType);
    }

    public CipfaHeader(StreamReader streamReader, Date dtTimeout) throws TimeoutException, IOException
    {
	super(streamReader, dtTimeout);
    }

    @Override
    public void write(StreamWriter streamWriter, Date dtTimeout) throws TimeoutException, IOException
    {
	super.write(streamWriter, dtTimeout);
    }

    /**
     * Exposes the base header's version field under the name message version.
     */
    public int getMessageVersion()
    {
	return version;
    }

    @Override
    public int getSubsystemId()
    {
	return subsystemId;
    }

    @Override
    public int getMessageType()
    {
	return messageType;
    }

    @Override
    public long getMessageId()
    {
	return messageId;
    }

    @Override
    public long getCorrelationId()
    {
	return correlationId;
    }

    public int getRecordSize()
    {
	// Fixed at 40 bytes whatever the field values hold, so a change to the base header layout is
	// not picked up here.
	return 40;// sizeof(MessageHeader) + 2 * sizeof(long); //Assuming no
		  // packing here...
    }
}
