/*
 * Base message that holds a Header; write emits only the header, and subclasses append their body
 * after calling it.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamWriter;

public class Message {
	private Header	header;

	public Message(Header header) {
		this.header		= header;
	}
	
	public void write(
			StreamWriter	streamWriter,
			Date			dtTimeout) throws TimeoutException, IOException {
		header.write(streamWriter, dtTimeout);
	}

	public Header getHeader() {
		return header;
	}
}
