package uk.co.cybenex.aptitude.bus.exceptions;

import uk.co.cybenex.aptitude.serialization.IMessage;

@SuppressWarnings("serial")
public class RequestHandlerNotFoundException extends BusException {

	public RequestHandlerNotFoundException(
			Class<? extends IMessage> serializableClass) {
		// The message names the message class that has no registered handler id, using its
		// canonical name.
		super("Could not find handler id for class "
				+ serializableClass.getCanonicalName());
	}

}
