/*
 * Holds the settings for a single service call: session id, client address, locale, call type,
 * target host and port, and timeout. Every field is public final, set once by the constructor, and
 * not checked.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.util.Locale;

public class AptitudeServiceCallParameters {

    public AptitudeServiceCallParameters(String sessionId, String clientIpAddress, Locale locale, AptitudeCallType callType, String host, int port, int timeout) {
        this.sessionId = sessionId;
        this.clientIpAddress = clientIpAddress;
        this.locale = locale;
        this.callType = callType;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public final String sessionId;
    public final String clientIpAddress;
    public final Locale locale;
    public final AptitudeCallType callType;
    public final String host;
    public final int port;
    public final int timeout;
}
