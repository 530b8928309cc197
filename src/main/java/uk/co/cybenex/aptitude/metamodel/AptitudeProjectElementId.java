/*
 * A serializable key for a project element, filled in through setters. setProjectId copies the
 * project name into sourceProjectId while that field is still null, so the source defaults to the
 * owning project unless it was set first. equals compares project, name and sourceProjectId, while
 * hashCode uses only project and name, which still gives equal ids equal hashes. Type, folder path
 * and revision play no part in equality.
 */
package uk.co.cybenex.aptitude.metamodel;

import java.io.Serializable;

public class AptitudeProjectElementId implements Serializable {

	private static final long serialVersionUID = -5061133767429302034L;
	
	private String sourceProjectId;
	private AptitudeServerProjectId projectId;
	private String name;
	private AptitudeProjectElementType type;
	private RevisionInfo revisionInfo;
	private String folderPath;
	
	public String getFolderPath() {
		return folderPath;
	}
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	public RevisionInfo getRevisionInfo() {
		return revisionInfo;
	}
	public void setRevisionInfo(RevisionInfo revisionInfo) {
		this.revisionInfo = revisionInfo;
	}
	
	public AptitudeServerProjectId getProjectId() {
		return projectId;
	}
	public String getName() {
		return name;
	}
	public AptitudeProjectElementType getType() {
		return type;
	}
	public String getSourceProjectId() {
		return sourceProjectId;
	}
	public void setSourceProjectId(String sourceProjectId) {
		this.sourceProjectId = sourceProjectId;
	}
	public void setProjectId(AptitudeServerProjectId projectId) {
		
		this.projectId = projectId;
		
		// Because this runs only while sourceProjectId is null, a later setProjectId call keeps
		// the source taken from an earlier project.
		if (this.sourceProjectId == null)
		{
			this.sourceProjectId = this.projectId.getProjectName();
		}
		
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(AptitudeProjectElementType type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		// For example, a PROCEDURE named Calc in project Ledger with source Shared prints
		// "PROCEDURE : Calc (Shared)", and with source Ledger it prints "PROCEDURE : Calc".
		return type + " : "+getName() + ((!projectId.getProjectName().equals(sourceProjectId))? (" (" + sourceProjectId + ")") : "");
	}
	
	@Override
    public int hashCode() {
		return this.projectId.hashCode()+11*this.name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (obj instanceof AptitudeProjectElementId)
		{
			AptitudeProjectElementId first = this;
			AptitudeProjectElementId second = (AptitudeProjectElementId) obj;
			
			return first.getProjectId().equals(second.getProjectId())
				   && first.getName().equals(second.getName())
				   && this.sourceProjectId.equals(second.sourceProjectId);
		}
		
		return false;
	}
	
	
	
}
