/*
 * One step of a data format path, carrying its type, a segment name and reference index, the
 * referenced object, project and structure id, and a backward jump count. On the wire it is a
 * single type byte, followed by seven values for every type except GO_UP. Equality and hashing
 * ignore the object and project names.
 */
package uk.co.cybenex.aptitude.data.dataobject.dataformatid;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class DataObjectTurtleStep implements IMessage, Serializable
{
	private static final long serialVersionUID = -1176416036574713210L;
	private TurtleStepType type;
	private String projectName;
	private String dataObjectName;
	/**
	 * Index into the named segment's list of references, choosing which reference this step
	 * follows.
	 */
	private int referenceIndex;
	private String segmentName;
	private String structureId;
	/**
	 * Number of steps back to the step whose names a jump is checked against; zero for steps built
	 * without it.
	 */
	private int jumpStepsCnt;

	public DataObjectTurtleStep()
	{
	}

	public DataObjectTurtleStep(TurtleStepType type)
	{
		this.type = type;
	}

	/**
	 * Used for jump steps; object name, project name and structure id stay null.
	 */
	public DataObjectTurtleStep(TurtleStepType type, int refIndex, String segmentName, int jumpStepsCnt)
	{
		this.type = type;
		this.referenceIndex = refIndex;
		this.segmentName = segmentName;
		this.jumpStepsCnt = jumpStepsCnt;
	}

	/**
	 * Used for ROOT and GO_DOWN steps, so the jump count is set to zero.
	 */
	public DataObjectTurtleStep(TurtleStepType type, String dataObjectName, String projectName, int refIndex, String segmentName, String structureId)
	{
		this.type = type;
		this.dataObjectName = dataObjectName;
		this.projectName = projectName;
		this.referenceIndex = refIndex;
		this.segmentName = segmentName;
		this.structureId = structureId;
		this.jumpStepsCnt = 0;
	}

	public TurtleStepType getType()
	{
		return type;
	}

	public void setType(TurtleStepType type)
	{
		this.type = type;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	public String getDataObjectName()
	{
		return dataObjectName;
	}

	public void setDataObjectName(String dataObjectName)
	{
		this.dataObjectName = dataObjectName;
	}

	public int getReferenceIndex()
	{
		return referenceIndex;
	}

	public void setReferenceIndex(int referenceIndex)
	{
		this.referenceIndex = referenceIndex;
	}

	public String getSegmentName()
	{
		return segmentName;
	}

	public void setSegmentName(String segmentName)
	{
		this.segmentName = segmentName;
	}

	public String getStructureId()
	{
		return structureId;
	}

	public void setStructureId(String structureId)
	{
		this.structureId = structureId;
	}

	public int getJumpStepsCnt()
	{
		return jumpStepsCnt;
	}

	public void setJumpStepsCnt(int jumpStepsCnt)
	{
		this.jumpStepsCnt = jumpStepsCnt;
	}

	@Override
	public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		// An unknown type byte maps to ROOT through getByMnemonic's fallback.
		type = TurtleStepType.getByMnemonic(dr.readByte(timeout));
		// A GO_UP step reads nothing more, so its other fields keep their current values, which
		// are defaults on a new step.
		if (type != TurtleStepType.GO_UP)
		{
			segmentName = dr.readString(timeout);
			referenceIndex = dr.readInt(timeout);
			dataObjectName = dr.readString(timeout);
			projectName = dr.readString(timeout);
			dr.readIntSigned(timeout); // unused field, value is skipped
			structureId = dr.readString(timeout);
			jumpStepsCnt = dr.readInt(timeout);
		}
	}

	@Override
	public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
	{
		// The mnemonic is cast to one byte, matching the single readByte in read; the field order
		// below must stay identical to read.
		sr.write((byte)type.getMnemonic(), timeout);
		if (type != TurtleStepType.GO_UP)
		{
			sr.write(segmentName, timeout);
			sr.write(referenceIndex, timeout);
			sr.write(dataObjectName, timeout);
			sr.write(projectName, timeout);
			sr.writeSigned(0, timeout); // unused field, always written as 0
			sr.write(structureId, timeout);
			sr.write(jumpStepsCnt, timeout);
		}
	}

	@Override
	public int hashCode()
	{
		// Hashing only the type keeps equal steps with equal hashes, since equals always compares
		// the type.
		return type.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof DataObjectTurtleStep)
		{
			DataObjectTurtleStep second = (DataObjectTurtleStep) obj;

			// The object and project names are not compared. A structure id or segment name may be
			// null, as the jump and type-only constructors leave them.
			return second.getType() == getType()
					&& second.getReferenceIndex() == getReferenceIndex()
					&& Objects.equals(second.getStructureId(), getStructureId())
					&& Objects.equals(second.getSegmentName(), getSegmentName())
					&& getJumpStepsCnt() == second.getJumpStepsCnt();
		}
		return false;
	}
}
