/*
 * Sends only the session, project and address fields inherited from RequestBase, under its own
 * identifier.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.RefreshSecurityContextRequest")
public class RefreshSecurityContext extends RequestBase
{
}
