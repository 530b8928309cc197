/*
 * Pairs a service output name with the data object message returned for it. Both are set once by
 * the constructor, which stores targetName as the output name, and the class has no setters.
 */
package uk.co.cybenex.aptitude.bus.response;

import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;

public class ServiceCallResponseWrapper {
	private DataObjectMessage	message;	//service call result (data object)
	private String				outputName;	//service output name


	public ServiceCallResponseWrapper(String targetName,
										DataObjectMessage message) {
		outputName = targetName;

		this.message = message;
	}


	public DataObjectMessage getMessage() {
		return message;
	}


	public String getOutputName() {
		return outputName;
	}
}
