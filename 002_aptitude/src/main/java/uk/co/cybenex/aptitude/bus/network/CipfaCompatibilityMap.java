/*
 * Wraps a CompatibilityMap object as a Cipfa complex record of type 3. When reading, the base
 * class consumes the header and fixed fields, then calls readSpecificData with the payload length;
 * the payload is pulled into memory in bounded chunks and handed to a Deserializer that rebuilds
 * the map. When writing, the map is serialized into a memory stream twice: once in
 * getSpecificDataSize, for the size field the base class writes first, and again in
 * writeSpecificData for the payload itself. The map field is the only state, and each read
 * replaces it.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.MemoryStreamReader;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;
import uk.co.cybenex.aptitude.bus.serialization.Deserializer;
import uk.co.cybenex.aptitude.bus.serialization.Serializer;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

/*
 * The Version maps for the high level protocol messages
 */

public class CipfaCompatibilityMap extends CipfaBaseComplexMessage
{
    /**
     * Set by the writing constructor or replaced by readSpecificData, so it holds the last map
     * built or read.
     */
    CompatibilityMap map;
    
    public CipfaCompatibilityMap()
    {
	map = new CompatibilityMap();
    }
    
    /**
     * Constructor for reading
     * @param byteStreamReader The Stream to read off
     * @param dtTimeout Time by which method should sompleted
     * @throws TimeoutException On Time out
     * @throws IOException on failure
     * @throws ClassNotFoundException when the Record type is not supported    
     */
    public CipfaCompatibilityMap(StreamReader byteStreamReader, Date dtTimeout) throws TimeoutException, IOException, ClassNotFoundException
    {
	super(byteStreamReader, dtTimeout);
    }

    @Override
    protected void readSpecificData(StreamReader byteStreamReader, int recordSize, Date timeout)	throws TimeoutException, IOException, ClassNotFoundException
    {
	// recordSize arrives from the base class as the record's size field minus the 40-byte header
	// size, so only this message's serialized map is consumed here.
	byte binBuffer[] = readRecordData(byteStreamReader, recordSize, timeout);
	            
        MemoryStreamReader memStream = new MemoryStreamReader (binBuffer);
        IDeserializer deser = new Deserializer(new StreamReader(memStream));
        
        // A fresh map is built only so its getMessageVersion can be passed to readMessage, whose
        // result then replaces it.
        this.map = new CompatibilityMap();
	this.map = (CompatibilityMap)deser.readMessage(timeout, this.map.getMessageVersion());
    }

    private static byte[] readRecordData(StreamReader byteStreamReader, int size, Date timeout) throws TimeoutException, IOException
    {
	// A size field smaller than the header size gives a negative payload length, which is rejected
	// here before any buffer is allocated.
	if (size < 0)
	    throw new IOException("Invalid record size: " + size);

	// The upfront allocation is capped at 8192 bytes, so a large size field costs memory only as
	// bytes actually arrive; for example, 20000 is read as 8192, 8192 and 3616, and 0 skips the
	// loop and returns an empty array.
	int chunkSize = Math.min(size, 8192);
	ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
	byte[] chunk = new byte[chunkSize];
	int remaining = size;
	while (remaining > 0)
	{
	    int n = Math.min(remaining, chunk.length);
	    // readExactly is asked for exactly n bytes each pass, so remaining reaches zero after the
	    // last chunk.
	    byteStreamReader.readExactly(chunk, 0, n, timeout);
	    out.write(chunk, 0, n);
	    remaining -= n;
	}
	return out.toByteArray();
    }

    @Override
    protected void writeSpecificData(StreamWriter byteStreamWriter, Date timeout) throws TimeoutException, IOException
    {
        MemoryStreamWriter memStream = new MemoryStreamWriter ();
        
        ISerializer ser = new Serializer(new StreamWriter(memStream));
        // The bytes written here must match in length what getSpecificDataSize measured, because
        // the base class has already written that size into the record.
        ser.write(this.map, timeout, this.map.getMessageVersion());
        
        // Flushed before toByteArray so that everything the serializer wrote is in the memory
        // stream.
        memStream.flush();

        byteStreamWriter.writeExactly(memStream.toByteArray(), timeout);
    }

    @Override
    protected int getRecordType()
    {
	// Written into the base record's type field to mark this payload as a compatibility map.
	return 3;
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
    protected int getSpecificDataSize() throws TimeoutException, IOException
    {
	// The size is found by serializing the map to memory and counting the bytes, as there is no
	// fixed layout to compute it from.
	MemoryStreamWriter memStream = new MemoryStreamWriter ();
        
        ISerializer ser = new Serializer(new StreamWriter(memStream));
        // A fixed deadline from NetUtils.dateFromNow is used because getRecordSize, the base-class
        // caller, has no timeout parameter.
        ser.write(this.map, NetUtils.dateFromNow(100000000L), this.map.getMessageVersion());
        
        memStream.flush();

        return memStream.toByteArray().length;
    }
}
