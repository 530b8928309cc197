/*
 * Carries only the session, project and address fields inherited from RequestBase.
 */
package uk.co.cybenex.aptitude.bus.protocol;

public class SessionEndRequest extends RequestBase
{
}
