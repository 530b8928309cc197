package uk.co.cybenex.aptitude.bus.protocol;

import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.StopSharedSecuritySessionRequest")
public class StopSharedSecuritySessionRequest extends RequestBase
{
}
