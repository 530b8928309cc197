/*
 * Holds the serializing client, the bus server peer and a timeout, all fixed at construction, and
 * leaves transmit to subclasses, which take one IMessage and return an IMessage or throw.
 */
package uk.co.cybenex.aptitude.bus;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.network.NetUtils;
import uk.co.cybenex.aptitude.bus.network.Peer;
import uk.co.cybenex.aptitude.bus.network.SubsystemNotFoundException;
import uk.co.cybenex.aptitude.bus.subsystems.SerializingClient;
import uk.co.cybenex.aptitude.serialization.IMessage;

public abstract class BusServerConnection 
{
    private SerializingClient client;
    private Peer busServer;
    private long timeout = 0;
    

    public BusServerConnection(SerializingClient client, Peer busServer, long timeout)
    {
        this.client = client;
        this.busServer = busServer;
        this.timeout = timeout;
    }
    
    
    public SerializingClient getClient()
    {
        return client;
    }
    
    public Peer getBusServer()
    {
        return busServer;
    }
    
    public long getTimeout()
    {
        return timeout;
    }
    
    /**
     * Recomputed on each call by NetUtils.dateFromNow from getTimeout, so every exchange gets a
     * Date taken when it starts rather than when the connection was built.
     */
    protected Date getTimeoutAsDate()
    {
        return NetUtils.dateFromNow(getTimeout());
    }
       
    protected abstract IMessage transmit(IMessage message)
            throws IOException, TimeoutException, ClassNotFoundException, SubsystemNotFoundException;    
    
}
