/*
 * A log4j appender that forwards each logging event to the bus as a LogEventRequest, connecting
 * lazily on the first event and again after any failure. append resolves the local host name once,
 * turns off logging on the two bus classes, opens a session if none exists, builds the message and
 * priority, sends, and finally restores the levels captured when the appender was built. The host,
 * port, timeout and reconnect properties are read only when a session is opened, so a change to
 * them takes effect at the next connection.
 */
package uk.co.cybenex.aptitude.log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

import uk.co.cybenex.aptitude.bus.ExecutorBusServerConnection;
import uk.co.cybenex.aptitude.bus.ExecutorBusSession;
import uk.co.cybenex.aptitude.bus.protocol.LogEventRequest;

public class AptBusServerAppender extends AppenderSkeleton {
	
	/**
	 * These levels are captured once at construction, and every append restores them, so a level
	 * set on those loggers elsewhere afterwards is overwritten by the next event.
	 */
	private final Level levelEBS =  LogUtil.getLogger(ExecutorBusSession.class.getName()).getLevel();
	private final Level levelEBSC =  LogUtil.getLogger(ExecutorBusServerConnection.class.getName()).getLevel();

	
	protected String    m_sBusHostName          = "";
	protected int       m_nBusPort              = 0;
	protected long      m_nTimeout              = 0;
	protected int       m_nBusReconnectAttempts = 0;
	protected long    	m_nBusReconnectPeriod   = 0;
	protected ExecutorBusSession session        = null;
	private String      m_sHostName             = "";

	/**
	 * Set after the first append so the host-name lookup runs at most once per appender.
	 */
	private boolean 	m_bIsInited = false;
	
	public void close() {
		if (session != null) {
			session.disconnect();
		}
	}

	public boolean requiresLayout() {
		return false;
	}
	
	protected void append(LoggingEvent event) {
		if (!m_bIsInited) {
			if (m_sHostName.isEmpty()) {
				try {
					InetAddress addr = InetAddress.getLocalHost();
					m_sHostName = addr.getHostName();
				} catch (UnknownHostException e) {
					// The fallback name still lets events be sent when the local host cannot be
					// resolved.
					m_sHostName = "unknown";
				}
			}
			m_bIsInited = true;
		}
		
		// Temporarily silence the bus classes' own logging
		LogUtil.getLogger(ExecutorBusSession.class.getName()).setLevel(Level.OFF);
		LogUtil.getLogger(ExecutorBusServerConnection.class.getName()).setLevel(Level.OFF);
		
		// Create session with exception suppression
		try {
			// A failed connect leaves session null, so this event is dropped and the next append
			// tries to connect again.
			if (session == null) {
				// The timeout is multiplied by 1000 before it is passed, so a configured 30
				// becomes 30000.
				session = ExecutorBusSession.connect(null, "", UUID.randomUUID().toString(), null, getHost(), 
						getPort(), getTimeout()*1000L, getReconnectAttempts(), getReconnectPeriod(), false);
			}
		} catch (Exception e) {
			session = null;
		}

		try {
			if (session != null) {
				LogPriority eLogPriority = mapLevelToLogPriority(event.getLevel());
				
				// Include the logger name and the reporting host in the message
				String sMessage = event.getMessage() == null
								? event.getLevel().toString()
								: event.getMessage().toString() + " from logging class: " 
						          + event.getLoggerName() + " (reported from host: " + m_sHostName + ")";
						
				// For example, message "Disk full" from logger a.b.C on host h1 becomes "Disk full
				// from logging class: a.b.C (reported from host: h1)"; a null message sends only
				// the level name, such as "WARN".
				LogEventRequest request = new LogEventRequest(sMessage, LogSource.WS, 
						                   eLogPriority, mapLogPriorityToNumericLevel(eLogPriority));

				session.sendLoggingEventToBus(request);
			}
		} catch (Throwable e) {
			// Close and reset session and return
			session.disconnect();
			// With the session dropped, the next append reconnects; the return still runs the
			// finally block, so the levels are restored.
			session = null;
			return;
		} finally {
			
			// Restore log level
			LogUtil.getLogger(ExecutorBusSession.class.getName()).setLevel(levelEBS);
			LogUtil.getLogger(ExecutorBusServerConnection.class.getName()).setLevel(levelEBSC);
		}
		
	}
	
	/**
	 * Any level outside these cases, such as a custom level, falls through to LM_ERROR, and
	 * LM_DEBUG is never returned.
	 */
	private LogPriority mapLevelToLogPriority(Level level) {
		switch (level.toInt()) {
		case Level.TRACE_INT:
		case Level.DEBUG_INT:
		case Level.INFO_INT:
		case Level.OFF_INT:		
			return LogPriority.LM_INFO;
		case Level.WARN_INT:
			return LogPriority.LM_WARNING;
		case Level.ERROR_INT:
		case Level.FATAL_INT:		
			return LogPriority.LM_ERROR;				
		}
		
		return LogPriority.LM_ERROR;
	}
	
	/**
	 * The default of 50 is reached only by LM_DEBUG, which mapLevelToLogPriority never produces,
	 * so appended events carry 45, 60 or 95.
	 */
	private int mapLogPriorityToNumericLevel(LogPriority priority) {
		switch(priority) {
		case LM_ERROR:
			return 95;
		case LM_WARNING:
			return 60;
		case LM_INFO:
			return 45;
		default:
			return 50;
		}
	}

	public void setHost(String sBusHost) {
		m_sBusHostName = sBusHost;
	}
	
	public String getHost() {
		return m_sBusHostName;
	}

	public void setPort(int nBusPort) {
		m_nBusPort = nBusPort;
	}
	
	public int getPort() {
		return m_nBusPort;
	}

	public void setTimeout(long nTimeout) {
		m_nTimeout = nTimeout;
	}
	
	public long getTimeout() {
		return m_nTimeout;
	}
	
	public void setReconnectAttempts(int nBusReconnectAttempts) {
		m_nBusReconnectAttempts = nBusReconnectAttempts;
	}
	
	public int getReconnectAttempts() {
		return m_nBusReconnectAttempts;
	}

	public void setReconnectPeriod(long nBusReconnectPeriod) {
		m_nBusReconnectPeriod = nBusReconnectPeriod;
	}
	
	public long getReconnectPeriod() {
		return m_nBusReconnectPeriod;
	}
}
