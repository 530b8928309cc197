/*
 * Abstract message handler for one subsystem id. Its constructor registers it in the hub, so a
 * later subsystem with the same id replaces it there. The core id 0 and version 1 stamp the syn
 * and ack headers.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.Serializable;

import uk.co.cybenex.aptitude.bus.serialization.SerializableMessage;

public abstract class Subsystem implements Serializable {
	private static final long serialVersionUID = -337203817240106008L;

	public static short CORE_SUBSYSTEM_ID		= 0;
	public static short CORE_SUBSYSTEM_VERSION	= 1;
	
	/**
	 * The only constructor always overwrites this initial value.
	 */
	public int								subsystemId = 30481;
	public Hub								hub;
	
	protected Subsystem(int subsystemId, Hub hub) {
		this.subsystemId = subsystemId;
		this.hub = hub;
		this.hub.registerSubsystem(this);
	}
	
	/**
	 * Handles a message received from the given peer.
	 */
	protected abstract void handleMessage(
			SerializableMessage	msg,
			Peer				peer);

	public int getSubsystemId() {
		return subsystemId;
	}

	public Hub getHub() {
		return hub;
	}
}
