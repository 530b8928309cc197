/*
 * Inherits everything from GeneralErrorResponse and differs only in the message identifier it is
 * tagged with.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.MessageForTheUserResponse")
public class MessageForTheUserResponse extends GeneralErrorResponse
{
}
