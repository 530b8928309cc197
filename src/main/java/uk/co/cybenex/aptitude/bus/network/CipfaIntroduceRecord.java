/*
 * Builds and parses a fixed-layout Cipfa record of type 1 carrying a product id, four version
 * numbers and a count-prefixed list of protocol families. Unlike the serializer-based records, its
 * fields go straight onto the stream in the same order on both sides. getSpecificDataSize computes
 * the payload length from that layout. The writing constructor leaves every numeric field at 0 and
 * lists only PF_Aptitude_Classic.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

public class CipfaIntroduceRecord extends CipfaBaseComplexMessage
{
    private long productId;
    private int versionMajor;
    private int versionMinor;
    private int build;
    private int rc;
    
    /**
     * Replaced with a new list by each read.
     */
    private ArrayList<ProtocolFamily> supportedProtocols = null;
    
    public CipfaIntroduceRecord()
    {
	supportedProtocols = new ArrayList<ProtocolFamily>();
	supportedProtocols.add(ProtocolFamily.PF_Aptitude_Classic);
    }

    /**
     * Constructor for reading
     * @param byteStreamReader The Stream to read off
     * @param timeout Time by which method should sompleted
     * @throws TimeoutException On Time out
     * @throws IOException on failure
     * @throws ClassNotFoundException when the Record type is not supported    
     */
    public CipfaIntroduceRecord(StreamReader byteStreamReader, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
	super(byteStreamReader, timeout);
    }

    @Override
    protected void readSpecificData(StreamReader byteStreamReader, int recordSize, Date timeout) throws TimeoutException, IOException
    {
	// recordSize is ignored; the fields are read in exactly the order writeSpecificData writes
	// them.
	this.productId = byteStreamReader.readLong(timeout);
	this.versionMajor = byteStreamReader.readInt(timeout);
	this.versionMinor = byteStreamReader.readInt(timeout);
	this.build = byteStreamReader.readInt(timeout);
	this.rc = byteStreamReader.readInt(timeout);
	 
	int size;
	// A count of zero or less skips the loop and leaves an empty list.
	size = byteStreamReader.readInt(timeout);
	
	supportedProtocols = new ArrayList<ProtocolFamily>();
	
	for(int i = 0; i < size; i++)
	{
	    int elem;
	    elem = byteStreamReader.readInt(timeout);
	    // The value is used as an index into ProtocolFamily.values(), and any value outside that
	    // array's bounds throws ArrayIndexOutOfBoundsException.
	    supportedProtocols.add(ProtocolFamily.values()[elem]);
	}
    }

    @Override
    protected void writeSpecificData(StreamWriter byteStreamWriter, Date timeout) throws TimeoutException, IOException
    {
	byteStreamWriter.write(productId, timeout);
	byteStreamWriter.write(versionMajor, timeout);
	byteStreamWriter.write(versionMinor, timeout);
	byteStreamWriter.write(build, timeout);
	byteStreamWriter.write(rc, timeout);

	int size = supportedProtocols.size();
	byteStreamWriter.write(size, timeout);
	
	for (ProtocolFamily protocolFamily : supportedProtocols) {
	    // Each family is written as its getProto value.
	    byteStreamWriter.write(protocolFamily.getProto(), timeout);
	}
    }

    @Override
    protected int getRecordType()
    {
	return 1;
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

    @Override
    protected int getSpecificDataSize() 
    {
	//int for array size + long + 4* int for version fields + one int per protocol
	return 4      + 8 + 4*4                              + supportedProtocols.size()*32/8;
    }

    public ArrayList<ProtocolFamily> getSupportedProtocols()
    {
	// The live list is returned, so changes by a caller alter what a later write sends.
	return supportedProtocols;
    }
}
