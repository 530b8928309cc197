/*
 * Decodes the projects of a schema plus a flag telling whether the schema was removed. The wire
 * layout is an int count, that many nested Project messages, then a boolean. write produces the
 * same layout from the list's size and elements. The list is shared by reference through
 * getProjects and setProjects, and read clears it in place.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Project;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetProjectsResp")
public class GetProjectsResponse implements IMessage{
	
	/**
	 * Starts empty. setProjects replaces it with the caller's own list, which a later read will
	 * clear and refill.
	 */
	private List<Project> projects = new ArrayList<Project>();
	private boolean schemaRemoved;

	@Override
	public void read(IDeserializer deserializer, Date timeout)
			throws TimeoutException, IOException, ClassNotFoundException {
		// Clearing first makes a repeated read replace the earlier result instead of appending to
		// it. A count of 0 or less leaves the list empty.
		this.projects.clear();
		int count = deserializer.readInt(timeout);
		for(int i = 0; i < count; ++i){
			// Each nested message is cast to Project, so a nested message of any other type throws
			// a ClassCastException, leaving the list partly filled.
			this.projects.add((Project)deserializer.readMessage(timeout));
		}
		this.schemaRemoved = deserializer.readBool(timeout);
		
	}

	@Override
	public void write(ISerializer serializer, Date timeout)
			throws TimeoutException, IOException {
		// The count is the list's current size. For example, two projects give 2, then both
		// Project messages, then the flag, which is exactly what read expects.
		serializer.write(this.projects.size(), timeout);
		for(Project p : projects){
			serializer.write(p, timeout);
		}
		serializer.write(this.schemaRemoved, timeout);
	}
	
	public List<Project> getProjects() {
		return projects;
	}

	public boolean isSchemaRemoved() {
		return this.schemaRemoved;
	}

	public void setProjects(List<Project> projects) {
		this.projects = projects;		
	}


}
