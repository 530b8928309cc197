package uk.co.cybenex.aptitude.dpe.bus.protocol;

import uk.co.cybenex.aptitude.bus.protocol.RequestBase;

/**
 * Header of every Aptitude Server request: session id, server name and IP address, in that order.
 * The server name travels in the second field of RequestBase.
 */
public class AptitudeServerRequest extends RequestBase
{
  public void setServerName(String serverName)
  {
    // The server name is kept through setProjectFolnerAndName, so getServerName and
    // getProjectFolnerAndName return the same value on one request.
    setProjectFolnerAndName(serverName);
  }

  public String getServerName()
  {
    return getProjectFolnerAndName();
  }
}
