/*
 * A serializable pair of folder and project names, plus numeric ids that start at NOT_A_ID.
 * Equality and hashing use only the two names, so two ids that differ only in their numeric folder
 * or project id compare equal. Both names must be non-null before equals or hashCode is called.
 */
package uk.co.cybenex.aptitude.metamodel;

import java.io.Serializable;

/** 
 * Identifies a project on the Aptitude Server, either as folderName/projectName or as folderId/projectId.
 */
public class AptitudeServerProjectId implements Serializable {

	private static final long serialVersionUID = 1348122225842698565L;
	/**
	 * Marks a numeric id that has not been set; both ids start with it, including in objects built
	 * by the name-based constructor.
	 */
	public static final int NOT_A_ID = -1;
	
	private int folderId = NOT_A_ID;
	private int projectId = NOT_A_ID;	
	
	private String folderName;
	private String projectName;
	

	public int getFolderId() {
		return folderId;
	}

	public int getProjectId() {
		return projectId;
	}

	public AptitudeServerProjectId()
	{
		super();
	}
	
	public AptitudeServerProjectId(String folderName, String projectName)
	{
		this.folderName = folderName;
		this.projectName = projectName;
	}
	
	public String getFolderName() {
		return folderName;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	@Override
    public int hashCode() {
		// Multiplying the project name's hash by 117 keeps swapped folder and project names from
		// always hashing alike.
		return this.folderName.hashCode()+117*this.projectName.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (obj instanceof AptitudeServerProjectId)
		{
			AptitudeServerProjectId second = (AptitudeServerProjectId) obj;
			
			return folderName.equals(second.folderName)
				   && projectName.equals(second.projectName);
		}
		
		return false;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}
	
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	
	@Override
	public String toString() {
		// For example, folder Finance and project Ledger with no ids set print "Finance/Ledger
		// (-1/-1)".
		return folderName+ "/" + projectName + " (" + folderId + "/" + projectId + ")";
	}

	
}
