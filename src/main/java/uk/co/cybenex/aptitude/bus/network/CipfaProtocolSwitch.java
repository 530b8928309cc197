package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

/**
 * Protocol switch record, type 2 version 0, whose whole body is one int holding a protocol family
 * id.
 */
public class CipfaProtocolSwitch extends CipfaBaseComplexMessage
{	
    /**
     * The family sent when nothing else is set.
     */
    private ProtocolFamily supportedProtocol = ProtocolFamily.PF_Aptitude_Classic;
    
    public CipfaProtocolSwitch()
    {
    }

    /**
     * Constructor for reading
     * @param byteStreamReader The Stream to read off
     * @param timeout Time by which method should sompleted
     * @throws TimeoutException On Time out
     * @throws IOException on failure
     * @throws ClassNotFoundException when the Record type is not supported    
     */
    public CipfaProtocolSwitch(StreamReader byteStreamReader, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
	super(byteStreamReader, timeout);
    }

    @Override
    protected void readSpecificData(StreamReader byteStreamReader, int recordSize, Date timeout)	throws TimeoutException, IOException, ClassNotFoundException
    {
	// An id that matches no family leaves PF_Aptitude_Classic; if several families share the id,
	// the last one in declaration order wins.
	this.supportedProtocol = ProtocolFamily.PF_Aptitude_Classic;
	// The family is looked up by its id; the shared enum constants are not changed.
	int proto = byteStreamReader.readInt(timeout);
	for (ProtocolFamily family : ProtocolFamily.values()) {
	    if (family.getProto() == proto) {
		this.supportedProtocol = family;
	    }
	}
    }

    @Override
    protected void writeSpecificData(StreamWriter byteStreamWriter, Date timeout) throws TimeoutException, IOException
    {
	byteStreamWriter.write(supportedProtocol.getProto(), timeout);
    }

    @Override
    protected int getRecordType()
    {
	return 2; //ProtocolSwitch
    }

    @Override
    protected int getRecordVersion()
    {
	return 0;
    }

    @Override
    protected int getReserved()
    {
	return 0;
    }

    /**
     * One int, matching the single write in writeSpecificData.
     */
    @Override
    protected int getSpecificDataSize() throws TimeoutException, IOException
    {
	return 4;
    }

}
