/*
 * Decodes the answer to a redeploy question as a single boolean, which isAccessGranted exposes.
 * write sends that same boolean, so the body has the same layout in both directions.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Answer to a MayIRedeployProjectElementRequest
 *
 */
@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgMayIRedeployProjectElementResp")
public class MayIRedeployProjectElementResponse implements IMessage {
	
	/**
	 * True if redeploying the requested project element is allowed
	 */
	private boolean accessGranted;

	/**
	 * The flag stays false until this method or setAccessGranted changes it, so a fresh instance
	 * reports no permission.
	 */
	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		this.accessGranted = deserializer.readBool(timeout);
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		serializer.write(this.accessGranted, timeout);
	}

	public boolean isAccessGranted() {
		return accessGranted;
	}

	public void setAccessGranted(boolean accessGranted) {
		this.accessGranted = accessGranted;
	}

}
