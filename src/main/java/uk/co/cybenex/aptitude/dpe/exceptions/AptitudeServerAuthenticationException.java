package uk.co.cybenex.aptitude.dpe.exceptions;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

/**
 * Thrown when a client cannot be authenticated with the aptitude server
 */
public class AptitudeServerAuthenticationException extends BusException
{
    /**
     * Protected, so only subclasses or classes in this package can create this exception.
     */
    protected AptitudeServerAuthenticationException(String msg)
    {
        super(msg);
    }

}
