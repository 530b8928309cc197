package uk.co.cybenex.aptitude.dpe.exceptions;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

/**
 * Thrown when a client is not authorised to access an aptitude resource
 */
public class AptitudeServerAuthorisationException extends BusException
{
    /**
     * Protected, so only subclasses or classes in this package can raise it.
     */
    protected AptitudeServerAuthorisationException(String msg)
    {
        super(msg);
    }
}
