/*
 * Checked exception that carries the subsystem id a peer could not find in its hub.
 */
package uk.co.cybenex.aptitude.bus.network;

public class SubsystemNotFoundException extends Exception {
	private static final long serialVersionUID = 0L;

	private int	subsystemId = 0;
	
	public SubsystemNotFoundException(int subsystemId) {
		this.subsystemId = subsystemId;
	}
	
	public int getSubsystemId() {
		return subsystemId;
	}
}
