/*
 * Holds this node's random id, its subsystems keyed by id and its peers keyed by peer id.
 * registerConnection creates or reuses a Peer and binds a connection to it. Peers look up the
 * subsystem that should handle a message through getSubsystem.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import uk.co.cybenex.aptitude.log.LogUtil;

public class Hub implements Serializable {
	private static final long serialVersionUID = 2840383188846134055L;
	
	private Map<Integer,Subsystem>	subsystems= new HashMap<Integer, Subsystem>();
	private transient Map<Long, Peer> 		peers	= new HashMap<Long, Peer>();
	private Object 							peersLock		= new Object();
	private long							hubId			= 0;
	
	public Hub() {
		hubId = Header.nextLong();
	}
	
	public long getId() {
		return hubId;
	}
	
	/**
	 * A peer id seen before reuses its Peer, whose connection is then replaced.
	 */
	public Peer registerConnection(
			SocketConnection newConnection,
			long peerId) throws IOException {
		synchronized (peersLock) {
			Peer	peer = peers.get(peerId);
			if (peer == null) {
				peer	= new Peer(peerId, this);
				peers.put(peerId, peer);
			}
			peer.registerConnection(newConnection);
			return peer;
		}
	}

	public Peer getPeer(long peerId) {
		synchronized (peersLock) {
			return peers.get(peerId);
		}
	}
	
	public void registerSubsystem(
			Subsystem	subsystem) {
		subsystems.put(
				subsystem.subsystemId,
				subsystem);
	}

	public void unregisterSubsystem(
			short	subsystemId) {
		// The short is widened to the same Integer key that registerSubsystem stores.
		subsystems.remove(Integer.valueOf(subsystemId));
	}

	public Subsystem getSubsystem(int subsystemId) {
		return subsystems.get(subsystemId);
	}
	
	public void reportCommunicationError(String errorDescription) {
		LogUtil.getLogger().debug("Communication error: " + errorDescription);
	}

	/**
	 * Clears the subsystems, interrupts each peer's connection through close, then forgets the
	 * peers.
	 */
	public void closeConnections() {
		subsystems.clear();
		for (Peer peer :peers.values()) {
			peer.close();
		}
		peers.clear();
	}
}
