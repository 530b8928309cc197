/*
 * Holds one saved revision's number, save date and description exactly as given; the date stays a
 * plain string and is not parsed here.
 */
package uk.co.cybenex.aptitude.metamodel;

import java.io.Serializable;

public class RevisionInfo implements Serializable {

	private static final long serialVersionUID = 8591277016396171097L;
	
	private int revisionNo;
	private String saveDate;
	private String description;

	public int getRevisionNo() {
		return revisionNo;
	}
	public String getSaveDate() {
		return saveDate;
	}
	public String getDescription() {
		return description;
	}
	public void setRevisionNo(int revisionNo) {
		this.revisionNo = revisionNo;
	}
	public void setSaveDate(String saveDate) {
		this.saveDate = saveDate;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	/**
	 * This is the only constructor, so every instance starts with all three values supplied; the
	 * setters can change them later.
	 */
	public RevisionInfo(int revisionNo, String saveDate, String description) {
		super();
		this.revisionNo = revisionNo;
		this.saveDate = saveDate;
		this.description = description;
	}
	
	
}
