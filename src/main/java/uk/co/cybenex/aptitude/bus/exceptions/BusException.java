package uk.co.cybenex.aptitude.bus.exceptions;

/**
 * All purpose generic exception thrown when BUS is being utilised.
 *
 */
public class BusException extends Exception {

    /**
     * Keeps the original cause so connection failures can be traced.
     */
    public BusException(String message, final Throwable root){
        super(message, root);
    }

    public BusException(String message) {
        super(message);
    }

    public BusException(Throwable root) {
    	super(root);
    }

}
