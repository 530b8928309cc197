/*
 * Holds a list of compatible version numbers and carries it through the message serializer as a
 * count followed by that many ints. read clears the list and refills it in the order written, so a
 * round trip keeps both the order and any duplicates. The version argument of both methods is
 * ignored.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.AbstractMessage;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "Cybenex.Aptitude.ServerInterop.Network.MultiSockets.CompatibilityInfo")
public class CompatibilityInfo extends AbstractMessage
{
    ArrayList<Integer> compatibleVersions = new ArrayList<Integer>();
    
    public CompatibilityInfo()
    { 
    }
    
    /**
     * Values keep the argument order; for example, new CompatibilityInfo(1, 3) holds [1, 3], and
     * no arguments gives an empty list.
     */
    public CompatibilityInfo(int... params)
    {
	for (int param : params)
	{
	    compatibleVersions.add(param);
	}
    }
    
    @Override
    public void write(ISerializer serializer, Date timeout, int version) throws TimeoutException, IOException
    {
	int nCount = compatibleVersions.size();
	
	serializer.write(nCount, timeout);
	
	for(int i = 0; i < compatibleVersions.size(); i++)
	{
	    serializer.write(((int)compatibleVersions.get(i)), timeout);
	}
    }

    @Override
    public void read(IDeserializer deserializer, Date timeout, int version) throws TimeoutException, IOException, ClassNotFoundException
    {
	// Cleared first so that reading into an existing object replaces the list instead of appending
	// to it.
	compatibleVersions.clear();
	
	int nCount = 0;
	
	nCount = deserializer.readInt(timeout);
		
	// A count of zero or less leaves the list empty.
	for(int i = 0; i < nCount; i++)
	{
	    int elem = 0;
	    elem = deserializer.readInt(timeout);
	    compatibleVersions.add(elem);
	}
    }

    @Override
    public int getMessageVersion()
    {
	return 1;
    }

    public ArrayList<Integer> getCompatibleVersions()
    {
	// Returns the live list, which a later read clears and refills.
	return compatibleVersions;
    }
}
