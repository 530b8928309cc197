/*
 * Signals that the connection to the bus server has been closed.
 */
package uk.co.cybenex.aptitude.bus.exceptions;

import java.io.IOException;

public class ConnectionClosedException extends IOException {

	public ConnectionClosedException() {
		super("Connection to the BUS server has been closed.");
	}
}
