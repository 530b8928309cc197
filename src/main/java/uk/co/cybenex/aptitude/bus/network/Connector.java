package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.BufferedSocketWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

public class Connector {
	private Hub	hub;
	
	public Connector(Hub hub) {
		this.hub = hub;
	}
	
	/**
	 * Opens a non-blocking socket to the host and performs the handshake: send a syn with this
	 * hub's id, read an ack carrying the remote hub's id, then register the peer and start its
	 * reader thread. Returns null if the connect did not finish before the timeout.
	 */
	public Peer connect(
			String hostName,
			int port,
			Date	timeout) throws IOException, TimeoutException {
		SocketChannel channel = SocketChannel.open();
		
		channel.configureBlocking(false);
		
		channel.connect(new InetSocketAddress(hostName, port));
		
		// Polls every 50 ms until the connect completes or the deadline passes; a null timeout
		// would throw here. A channel that does not connect is closed.
		try {
			while (!channel.finishConnect() && timeout.after(new Date()))
				try {Thread.sleep(50);} catch (InterruptedException E) {/*ok*/}
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		
		if (!channel.isConnected()) {
			channel.close();
			return null;
		}
		
		channel.configureBlocking(false);

		SocketConnection connection =
			new SocketConnection(channel);
		
		connection.start();

		CoreAckMessage ackMessage;
		// A failed syn or ack stops the started connection, which closes its socket.
		try {
			// The write lock keeps other writers from interleaving bytes with the syn message while it
			// is being written.
			try {
				connection.lockWrite();
				// --- the code in this block is performed
				//		and cannot be disturbed by other operations
				//		on the connection (which otherwise may be multiplexed)
				//		we are just wrapping the socket with our buffer
				//		but the same instance goes to peer later, it all
				//		has to be happening in a blocking manner!
				StreamWriter writer =
					new StreamWriter(
							new BufferedSocketWriter(connection));

				try {
					//	Connect request
					CoreSynMessage synMessage =
						new CoreSynMessage(hub.getId());
				
					synMessage.write(writer, timeout);
				} finally {
					writer.flush();
				}
			} finally {
				connection.unlockWrite();
			}
		
			//	Connect response
			ackMessage =
				new CoreAckMessage(
						new StreamReader(connection.getReader()), timeout);
		} catch (IOException | TimeoutException | RuntimeException e) {
			connection.interruptMe();
			throw e;
		}
		
		// The remote hub id from the ack keys the peer, so a second connection to the same hub
		// replaces the first on the existing peer.
		Peer	peer = hub.registerConnection(connection, ackMessage.hubId);

		MessageReader reader = new MessageReader(peer, connection.getReader());
		connection.registerReader(reader);
		reader.start();
		
		return peer;
	}
}
