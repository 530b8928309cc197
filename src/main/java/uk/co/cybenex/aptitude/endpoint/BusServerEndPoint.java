/*
 * Value object for one bus server address and port, compared, hashed and printed by those two
 * fields, and listed as its own single bus end point.
 */
package uk.co.cybenex.aptitude.endpoint;

import java.util.Collections;
import java.util.List;

/**
 * A bus server reached at one address and port; it is its own only bus end point.
 */
public class BusServerEndPoint implements IEndPoint {

	private static final long serialVersionUID = 1L;

	private final String address;
	private final int port;

	public BusServerEndPoint(String address, int port) {
		this.address = address;
		this.port = port;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public List<IEndPoint> getBusEndPoints() {
		// The returned list cannot be modified and holds just this object.
		return Collections.<IEndPoint>singletonList(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BusServerEndPoint)) return false;
		BusServerEndPoint other = (BusServerEndPoint) obj;
		return port == other.port && (address == null ? other.address == null : address.equals(other.address));
	}

	@Override
	public int hashCode() {
		// Agrees with equals: a null address hashes as 0, so a null address with port 80 hashes to
		// 80.
		return 31 * (address == null ? 0 : address.hashCode()) + port;
	}

	@Override
	public String toString() {
		return address + ":" + port;
	}
}
