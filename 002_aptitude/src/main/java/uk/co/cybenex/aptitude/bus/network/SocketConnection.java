/*
 * Owns one non-blocking socket on its own daemon thread. run polls a selector every 100 ms and
 * copies each chunk it reads into the BufferedSocketReader that MessageReader consumes. Callers on
 * other threads stage outgoing bytes with queue and send them with flushOutput. Each running
 * instance sits in a static list so signalFinish can stop them all. When run ends, whether on end
 * of stream, an error or a stop request, it disconnects, which also interrupts any registered
 * MessageReader, and then leaves the list.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

import uk.co.cybenex.aptitude.bus.exceptions.ConnectionClosedException;
import uk.co.cybenex.aptitude.bus.io.BufferedSocketReader;
import uk.co.cybenex.aptitude.log.LogUtil;

public class SocketConnection extends Thread {
	private static final Logger LOGGER =
		LogUtil.getLogger();
	
	public static final int BUFFER_SIZE = 8192;
	
	private SocketChannel	channel;
	private Selector		selector;

	private byte[]			outputBuffer		= new byte[BUFFER_SIZE];

	/**
	 * Number of bytes staged in outputBuffer, from 0 up to BUFFER_SIZE; flushOutput sets it back
	 * to 0.
	 */
	private int				position;
	private ByteBuffer		inputBuffer			= ByteBuffer.allocate(BUFFER_SIZE);
	private BufferedSocketReader bufferedReader	= null;

	/**
	 * Both locks are fair. lockWrite gives exclusive use of the output path, as the connect
	 * handshake needs; lockRead takes the exclusive side of a second lock, waits at most the given
	 * time and returns false if it runs out.
	 */
	private ReentrantReadWriteLock writeLock = new ReentrantReadWriteLock(true);
	private ReentrantReadWriteLock readLock = new ReentrantReadWriteLock(true);
	
	public BufferedSocketReader getReader() {
		return bufferedReader;
	}

	public void lockWrite() {
		writeLock.writeLock().lock();
	}

	public void unlockWrite() {
		writeLock.writeLock().unlock();
	}
	
	public boolean lockRead(
			long miliseconds) throws InterruptedException {
		return readLock.writeLock().tryLock(miliseconds, TimeUnit.MILLISECONDS);
	}

	public void unlockRead() {
		readLock.writeLock().unlock();
	}

	/**
	 * The run loop checks this flag at least every 100 ms, so a stop request takes effect even
	 * when no data arrives.
	 */
	private boolean isInterrupted = false;
	
	void interruptMe() {
		isInterrupted = true;
		interrupt();
	}
	
	public SocketConnection(
			SocketChannel channel)
		throws IOException {
		super("Aptitude socket connection");
		setDaemon(true);

		this.channel		= channel;
		this.selector	= Selector.open();

		this.channel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
		
		this.bufferedReader = new BufferedSocketReader();
	}
	
	/**
	 * Guarded by the class monitor; holds the threads that have entered run and not yet left it.
	 */
	static private List<SocketConnection> allInstances =
		new ArrayList<SocketConnection>();

	private void register() {
		synchronized (SocketConnection.class) {
			allInstances.add(this);
		}
	}

	private void unregister() {
		synchronized (SocketConnection.class) {
			allInstances.remove(this);
		}
	}
	
	public static void signalFinish() {
		synchronized (SocketConnection.class) {
			for (SocketConnection sc: allInstances)
				sc.interruptMe();
		}
	}
	
	@Override
	public void run() {
		try {
			register();
			
			while (!isInterrupted) {
				selector.select(100);
				Set<SelectionKey>	selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> iterator = selectedKeys.iterator();
				while (iterator.hasNext()) {
					SelectionKey key = iterator.next();
					// The key is removed from the selected set by hand, otherwise the selector
					// would report it again on the next pass.
					iterator.remove();
					if (key.isReadable()) {
						// Drains the channel: each read fills at most BUFFER_SIZE bytes, and a
						// result of 0 means nothing more is available for now.
						while (true) {
							inputBuffer.clear();
							int	read = channel.read(inputBuffer);
							if (read < 0)
								//	shouldn't happen for a protocol without close/disconnect flag
								// terminate the connection
								return;
							if (read == 0) {
								key.interestOps(SelectionKey.OP_READ);
								break;
							}

								
							// Copies only the bytes actually read, for example 300 of 8192,
							// because inputBuffer is cleared and reused on the next pass.
							byte[] data = new byte[read];
							inputBuffer.rewind();
							inputBuffer.get(data);
							
							bufferedReader.queue(data);
						}
					}
				}
			}			
		} catch (IOException e) {
			LOGGER.fatal(e.getMessage(), e);
		} catch (Throwable e) {
			LOGGER.fatal(e.getMessage(), e);
		} finally {
			// Runs on every exit path, including end of stream and any thrown error.
			disconnect();
			unregister();
		}
	}

	public void disconnect() {
		try {
			// Stops the message reader first. Errors in any step are ignored, and the selector is
			// closed in its own try so it still closes if closing the channel throws.
			if (reader != null)
				reader.interrupt();
			bufferedReader.disconnect();
			channel.close();
		} catch (Throwable t) {/*ok*/}
		
		try {
			selector.close();
		} catch (Throwable t) {/*ok*/}
	}

	/**
	 * Copies as many bytes as fit and returns that count, so callers must loop on the rest. For
	 * example, with 8000 bytes staged and 500 offered, 192 are taken, the buffer reaches 8192 and
	 * is flushed, and 192 is returned.
	 */
	public int queue(byte[] binBuffer, int start, int length) throws IOException {
		int	maxToWrite = outputBuffer.length - position;
		
		int	toWrite = (length > maxToWrite ? maxToWrite : length);
		
		System.arraycopy(
				binBuffer, start, outputBuffer, position, toWrite);
		
		position += toWrite;
		
		if (position == outputBuffer.length)
			flushOutput();
		
		return toWrite;
	}

	private ByteBuffer output = ByteBuffer.allocate(BUFFER_SIZE);
	private MessageReader reader;

	/**
	 * Sends the staged bytes, looping on write because a non-blocking channel may accept only part
	 * of them. An unconnected channel raises ConnectionClosedException even when nothing is
	 * staged.
	 */
	public void flushOutput() throws IOException {
		try {
			if (!channel.isConnected())
				throw new ConnectionClosedException();
			if (position > 0) {
				// we need to store up to position bytes
				output.clear();
				output.put(outputBuffer, 0, position);
				output.mark();
				// Limits the window to bytes 0 up to position before writing.
				output.limit(position);
				output.position(0);

				while (output.hasRemaining())
					channel.write(output);
				
				position	= 0;
				
				// Wakes a run thread that is blocked in select.
				this.selector.wakeup();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public void registerReader(MessageReader reader) {
		this.reader = reader;
	}

	public boolean isConnected() {
		return channel != null && channel.isConnected() && channel.isOpen();
	}
}
