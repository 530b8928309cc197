/*
 * Core-subsystem message of type 1 that carries the sender's hub id; connect writes one as its
 * connect request. The outgoing constructor gives the header fresh random ids. The stream
 * constructors read the header and then one long, the same order write uses.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

public class CoreSynMessage extends Message {
	public static int coreMessageSyn = 1;
	
	public long	hubId;
	
	public CoreSynMessage(
			long	hubId) {
		super(
			new Header(
					Subsystem.CORE_SUBSYSTEM_VERSION,
					Subsystem.CORE_SUBSYSTEM_ID,
					coreMessageSyn));
	
		this.hubId = hubId;
	}

	public CoreSynMessage(
			StreamReader	streamReader,
			Date			dtTimeout) throws TimeoutException, IOException {
		// The header must be read before the body, so it is built first and passed on.
		this(new Header(streamReader, dtTimeout), streamReader, dtTimeout);
	}
	
	public CoreSynMessage(
			Header			header,
			StreamReader	streamReader,
			Date			dtTimeout) throws TimeoutException, IOException {
		super(header);
		
		hubId	=	streamReader.readLong(dtTimeout);	
	}
	
	public void write(
			StreamWriter streamWriter,
			Date			dtTimeout) throws TimeoutException, IOException {
		
		// Writes the header, then the hub id, then flushes the writer.
		super.write(streamWriter, dtTimeout);
		streamWriter.write(hubId, dtTimeout);
		streamWriter.flush();
	}
}
