/*
 * Daemon thread that reads messages from one connection's BufferedSocketReader in a loop. Each
 * pass reads a header and hands the same stream to the peer, which decodes the body and dispatches
 * it. Any caught exception ends the loop; the reader is never restarted.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import uk.co.cybenex.aptitude.bus.exceptions.ConnectionClosedException;
import uk.co.cybenex.aptitude.bus.io.BufferedSocketReader;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.log.LogUtil;

public class MessageReader extends Thread {
	private Peer 						peer;
	private BufferedSocketReader 		socketReader;
	private Logger LOGGER ;

	public MessageReader(
			Peer peer,
			BufferedSocketReader socketReader) {
		super("Aptitude message reader");
		setDaemon(true);
		
		this.peer = peer;
		LOGGER = LogUtil.getLogger();
		this.socketReader = socketReader;
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				// A new StreamReader wraps the same buffered reader on each pass.
				StreamReader	streamReader = new StreamReader(socketReader);
				Header			conversationHeader = new Header(streamReader, null);

				// The peer must consume the whole body, because the next header is read from
				// wherever it stopped.
				peer.handleMessage(conversationHeader, streamReader, null);
				
				LOGGER.trace(
					String.format(
						"Received message: id = %d",
						conversationHeader.getCorrelationId()));
			}
		} catch (ConnectionClosedException e) {
			// A closed connection is the expected end and is logged at debug; the other failures
			// are logged as fatal.
			LOGGER.debug(e.getMessage(), e);
		} catch (TimeoutException e) {
			LOGGER.fatal(e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.fatal(e.getMessage(), e);
		} catch (SubsystemNotFoundException e) {
			LOGGER.fatal(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			LOGGER.fatal(e.getMessage(), e);
		} finally {
			LOGGER.debug("Aptitude Connection reader finished");
		}
	}
}
