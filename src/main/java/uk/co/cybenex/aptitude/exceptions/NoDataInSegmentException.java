package uk.co.cybenex.aptitude.exceptions;

import uk.co.cybenex.aptitude.data.dataobject.DataObject;

/**
 *
 * Handle exception cases when the Data Object provided for out segmentation does not have any
 * valid data in the Data Object to actually support such segmentation.
 *
 */
public class NoDataInSegmentException extends InvalidDOPathException {

	/**
	 * Constructor creating a valid message indicating such exceptional state. Extends the already
	 * existing functionality of {@link InvalidDOPathException}.
	 *
	 * @param dataObject Data Object in question.
	 * @param path Source path of the Data Object where it is expecting valid access.
	 */
	public NoDataInSegmentException(DataObject dataObject, String path) {
		super("Following path '" + path + "' is incorrect for DataObject " + dataObject.getName() + ", unreachable path.");
	}

}
