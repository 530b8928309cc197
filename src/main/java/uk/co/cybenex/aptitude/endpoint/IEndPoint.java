package uk.co.cybenex.aptitude.endpoint;

import java.io.Serializable;
import java.util.List;

/**
 * A Bus end point that can be contacted to load Bus definitions.
 */
public interface IEndPoint extends Serializable {

	/** The location of the Bus end point.
	 *
	 * This provides a single address in the cluster to interact with.
	 *
	 * @return The IP address of the Bus configuration end point
	 */
	public String getAddress();

	/** The port on the end point address.
	 *
	 * @return port
	 */
	public int getPort();

	/** Get list of bus end points.
	 *
	 * @return The bus end points
	 */
	public List<IEndPoint> getBusEndPoints();
}
