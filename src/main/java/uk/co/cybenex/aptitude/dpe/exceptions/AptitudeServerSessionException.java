package uk.co.cybenex.aptitude.dpe.exceptions;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

/**
 * Thrown on an aptitude server session error
 */
public class AptitudeServerSessionException extends BusException
{
    /**
     * Protected constructor keeps creation within this package or subclasses.
     */
    protected AptitudeServerSessionException(String msg)
    {
        super(msg);
    }
}
