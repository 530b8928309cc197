/*
 * A BusException whose protected constructor lets only this package or subclasses create it,
 * passing msg to the superclass.
 */
package uk.co.cybenex.aptitude.dpe.exceptions;

import uk.co.cybenex.aptitude.bus.exceptions.BusException;

public class UnknownAptitudeProjectException extends BusException {

    protected UnknownAptitudeProjectException(String msg) {
        super(msg);
    }

}
