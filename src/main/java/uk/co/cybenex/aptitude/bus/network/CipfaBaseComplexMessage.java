package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

/**
 * The Base class for complex messages. Add a Unique Int64 guard and a version for specific messages.
 */
public abstract class CipfaBaseComplexMessage
{
    /**
     * The unique record header consisting of a version , signature , message
     * type and length.
     */
    private CipfaHeader header;

    /**
     * A fixed Signature
     */
    public static long CipfaFixedSignature = -4494697078458726281L;

    /**
     * The Type of the specific record.
     * 
     * @return Type of the record to be written. This is only for
     *         Polymorphism.
     */
    protected abstract int getRecordType();

    /**
     * The Version of the specific record.
     * 
     * @return Version of the Bytes to be written. This is only for
     *         Polymorphism.
     */
    protected abstract int getRecordVersion();

    /**
     * The reserved field of the specific record.
     * 
     * @return Reserved value to be written. This is only for
     *         Polymorphism.
     */
    protected abstract int getReserved();

    /**
     * Constructor for writing, creates a Cipfa record header
     */
    protected CipfaBaseComplexMessage()
    {
        header = new CipfaHeader(CipfaHeader.CipfaSubsystemVersion,
                CipfaHeader.CipfaCoreSubsystemId, CipfaHeader.CoreMessageType);
    }

    /**
     * Constructor for reading
     * 
     * @param byteStreamReader The Stream to read off
     * @param timeout Time by which method should sompleted
     * @throws TimeoutException On Time out
     * @throws IOException on failure
     * @throws ClassNotFoundException when the Record type is not supported
     */
    protected CipfaBaseComplexMessage(StreamReader byteStreamReader,
            Date timeout) throws TimeoutException, IOException,
            ClassNotFoundException
    {
        // read is overridable and calls readSpecificData before subclass field initializers run,
        // so any initializer in a subclass overwrites what was read here.
        init(byteStreamReader, timeout);
    }

    /*
     * The common initialisation function
     */
    private void init(StreamReader byteStreamReader, Date timeout)
            throws TimeoutException, IOException, ClassNotFoundException
    {
        read(byteStreamReader, timeout);
    }

    /**
     * Call back for comlex types
     * 
     * @param byteStreamReader
     * @param timeout
     * @throws TimeoutException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void read(StreamReader byteStreamReader, Date timeout)
            throws TimeoutException, IOException, ClassNotFoundException
    {
        // The header is always read first and replaces the one made by the writing constructor.
        header = new CipfaHeader(byteStreamReader, timeout);

        // These fields are read only to move past them; only the record size is kept.
        byteStreamReader.readLong(timeout); // fixed signature
        byteStreamReader.readLong(timeout); // guard
        byteStreamReader.readInt(timeout); // record type
        byteStreamReader.readInt(timeout); // record version
        int recordSize = byteStreamReader.readInt(timeout);
        byteStreamReader.readInt(timeout); // reserved

        // The specific data length is the record size less the header size, which matches how
        // getRecordSize builds it on the writing side.
        readSpecificData(byteStreamReader, recordSize
                - this.header.getRecordSize(), timeout);

        // The trailer is read straight after the specific data, so readSpecificData must consume
        // exactly its own bytes.
        byteStreamReader.readLong(timeout); // inverted guard
    }

    /**
     * Write the subsystem specific Message Data. Not to be called outside.
     * 
     * @param byteStreamWriter The Writer to which to write
     * @param timeout Time by which method should complete
     * @throws TimeoutException
     * @throws IOException
     */
    public void write(StreamWriter byteStreamWriter, Date timeout)
            throws TimeoutException, IOException
    {
        header.write(byteStreamWriter, timeout);

        // Each write draws a new guard; the trailer is its bitwise complement, e.g. a guard of 0
        // gives -1.
        Random rand = new Random();
        long guard = rand.nextLong();
        long invertedGuard = ~guard;

        // This order must match the order read back in read.
        byteStreamWriter.write(CipfaFixedSignature, timeout);
        byteStreamWriter.write(guard, timeout);
        byteStreamWriter.write(getRecordType(), timeout);
        byteStreamWriter.write(getRecordVersion(), timeout);
        // getSpecificDataSize must equal the bytes writeSpecificData writes, or the reader passes
        // a wrong length and reads the trailer from the wrong place.
        byteStreamWriter.write(getRecordSize(), timeout);
        byteStreamWriter.write(getReserved(), timeout);

        writeSpecificData(byteStreamWriter, timeout);

        byteStreamWriter.write(invertedGuard, timeout);

        // Flushing after the trailer sends the whole message at once rather than leaving part of
        // it buffered.
        byteStreamWriter.flush();
    }

    /**
     * The Size of the user defined message data. This must be implemented by
     * all subclasses
     * 
     * @return The size of the user defined record data.
     * @throws IOException
     * @throws TimeoutException
     */
    protected abstract int getSpecificDataSize() throws TimeoutException,
            IOException;

    /**
     * Read the subclass specific data for Subprotocol details
     * 
     * @param recordSize The Buffer Size as passed by the protocol
     */
    protected abstract void readSpecificData(StreamReader byteStreamReader,
            int recordSize, Date timeout) throws TimeoutException, IOException,
            ClassNotFoundException;

    /**
     * Write the subsystem specific Message Data. Not to be called outside.
     * 
     * @param byteStreamWriter The Writer to which to write
     * @param timeout Time by which method should complete
     * @throws TimeoutException
     * @throws IOException
     */
    protected abstract void writeSpecificData(StreamWriter byteStreamWriter,
            Date timeout) throws TimeoutException, IOException;

    /**
     * Generic get Size of the Complex Message. This is common code
     */
    protected int getRecordSize() throws TimeoutException, IOException
    {
        return header.getRecordSize() + getSpecificDataSize();
    }
}
