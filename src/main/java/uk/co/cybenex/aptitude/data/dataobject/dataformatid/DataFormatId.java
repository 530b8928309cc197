/*
 * Holds an ordered list of turtle steps that describe a path through a data object's segments, and
 * moves it on the wire as a step count followed by each step in order. Verify walks the steps
 * against a definition flattened into segments, keeping a stack of object and project names for
 * the current position: ROOT resets the stack to the definition, GO_DOWN checks a segment
 * reference and pushes the referenced object, JUMP and JUMP_LOOP check a reference back to an
 * earlier step without pushing, and GO_UP pops. Equality compares steps pairwise in order.
 */
package uk.co.cybenex.aptitude.data.dataobject.dataformatid;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectFlatRepresentation;
import uk.co.cybenex.aptitude.data.dataobject.DataSegment;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentReference;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentWithReferences;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "Cybenex.Aptitude.Common.Serialization.DataFormat.DataFormatId")
public class DataFormatId implements IMessage, Serializable 
{
	private static final long serialVersionUID = -6308972235325259601L;
	private List<DataObjectTurtleStep> steps = new ArrayList<DataObjectTurtleStep>();

	public DataFormatId()
	{
	}

	/**
	 * The caller's list is kept as given, so later changes to it are seen here and read clears it.
	 */
	public DataFormatId(List<DataObjectTurtleStep> steps)
	{
		this.steps = steps;
	}

	public List<DataObjectTurtleStep> getSteps()
	{
		return steps;
	}

	public void setSteps(List<DataObjectTurtleStep> steps)
	{
		this.steps = steps;
	}

	/**
	 * Returns the first ROOT step in list order, or null when there is none, including for an
	 * empty list.
	 */
	public DataObjectTurtleStep getRootStep()
	{
		for (DataObjectTurtleStep step : steps)
		{
			if (step.getType() == TurtleStepType.ROOT)
			{
				return step;
			}
		}
		return null;
	}

	/**
	 * Clears and refills the current list in place rather than assigning a new one, so the step
	 * count must come first, matching write.
	 */
	public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		int count = dr.readInt(timeout);

		steps.clear();
		for (int i = 0; i < count; i++)
		{
			DataObjectTurtleStep step = new DataObjectTurtleStep();
			step.read(dr, timeout);
			steps.add(step);
		}
	}

	public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
	{
		sr.write(steps.size(), timeout);
		for (DataObjectTurtleStep step : steps)
		{
			step.write(sr, timeout);
		}
	}

	/**
	 * Returns false at the first step that does not fit the definition; an empty step list passes
	 * and returns true.
	 */
	public boolean Verify(DataObject definition)
	{
		DataObjectFlatRepresentation flat = new DataObjectFlatRepresentation(definition);

		Stack<DOInfo> stack = new Stack<DOInfo>();

		for (int idx = 0; idx < steps.size(); idx++)
		{
			DataObjectTurtleStep step = steps.get(idx);

			// Only the first step is required to be ROOT; ROOT steps later on are still accepted.
			if (idx == 0 && step.getType() != TurtleStepType.ROOT)
			{
				return false;
			}

			switch (step.getType())
			{
			case ROOT:
			{
				if (!step.getDataObjectName().equals(definition.getName()) || !step.getProjectName().equals(definition.getProjectName())
						|| !step.getStructureId().equals(definition.getStructureId()))
				{
					return false;
				}

				// A later ROOT restarts the walk from the definition root, dropping any deeper
				// positions.
				stack.clear();
				stack.push(new DOInfo(step.getDataObjectName(), step.getProjectName()));

				break;
			}
			case GO_DOWN:
			{
				if (stack.size() == 0)
				{
					return false;
				}

				DOInfo parent = stack.peek();

				// The segment is looked up inside the object on top of the stack, and the step's
				// own names and structure id must match what the reference points to.
				if (!verifySegment(definition, flat, parent.getProjectName(), parent.getDataObjectName(), step.getSegmentName(), step.getReferenceIndex(), step.getProjectName(), step.getDataObjectName(), step.getStructureId()))
				{
					return false;
				}

				stack.push(new DOInfo(step.getDataObjectName(), step.getProjectName()));

				break;
			}
			case JUMP:
			case JUMP_LOOP:
			{
				// Jumps count backwards from the current step, e.g. step 5 with a count of 3
				// targets step 2; a count larger than the index gives a negative target and fails.
				int target_idx = idx - step.getJumpStepsCnt();

				if (target_idx < 0 || target_idx >= steps.size())
				{
					return false;
				}

				DataObjectTurtleStep target = steps.get(target_idx);
				if (target.getType() != TurtleStepType.ROOT && target.getType() != TurtleStepType.GO_DOWN)
				{
					return false;
				}

				if (stack.size() < 1)
				{
					return false;
				}

				DOInfo parent = stack.peek();

				// The names and structure id come from the target step, not from this one, and the
				// stack is left unchanged.
				if (!verifySegment(definition, flat, parent.getProjectName(), parent.getDataObjectName(), step.getSegmentName(), step.getReferenceIndex(), target.getProjectName(), target.getDataObjectName(), target.getStructureId()))
				{
					return false;
				}

				break;
			}
			case GO_UP:
			{
				if (stack.size() < 1)
				{
					return false;
				}

				// Popping the ROOT entry empties the stack, so any following GO_DOWN, JUMP or
				// GO_UP fails.
				stack.pop();

				break;
			}
			}
		}

		return true;
	}

	private boolean verifySegment(DataObject definition, DataObjectFlatRepresentation flat, String doProject, String doName, String segmentName, int refIndex, String refDOProject, String refDOName, String structureId)
	{
		DataSegmentWithReferences segment = findDataSegment(flat, doProject, doName, segmentName);
		if (segment == null)
		{
			return false;
		}

		if (refIndex >= segment.getReferences().size())
		{
			return false;
		}

		// The reference's segment index points into the flat segment list, giving the segment the
		// reference leads to.
		DataSegment refSeg = flat.getSegments().get(segment.getReferences().get(refIndex).getSegmentIndex()).getSegment();

		// check referenced DO name on the turtle step (if it is the root segment supply root data object name)
		if (definition.getRootSegment() == refSeg)
		{
			if (!definition.getProjectName().equals(refDOProject) || !definition.getName().equals(refDOName))
			{
				return false;
			}
		}
		else
		{
			// A non-root segment must carry both names of its own, or the step cannot be matched.
			if (refSeg.getProjectName() == null || refSeg.getDataObjectName() == null)
			{
				return false;
			}

			if (!refSeg.getProjectName().equals(refDOProject) || !refSeg.getDataObjectName().equals(refDOName))
			{
				return false;
			}
		}

		if (!verifySegmentChecksum(definition, refSeg, structureId))
		{
			return false;
		}

		return true;
	}

	/**
	 * Looks through the definition's own data format id for the first step naming the same object
	 * and project, and succeeds only if its structure id equals the given one; no matching step
	 * means failure.
	 */
	private boolean verifySegmentChecksum(DataObject definition, DataSegment referencedSegment, String structureId)
	{
		// this is to check segment checksum
		for (DataObjectTurtleStep origStep : definition.getDataFormatId().getSteps())
		{
			if (referencedSegment.getDataObjectName().equals(origStep.getDataObjectName()) && referencedSegment.getProjectName().equals(origStep.getProjectName()))
			{
				return origStep.getStructureId().equals(structureId);
			}
		}
		return false;
	}

	/**
	 * Returns the first flat segment matching segment name, object name and project name together,
	 * or null.
	 */
	private DataSegmentWithReferences findDataSegment(DataObjectFlatRepresentation flat, String doProject, String doName, String segmentName)
	{
		for (DataSegmentWithReferences segment : flat.getSegments())
		{
			if (segment.getSegment().getName().equals(segmentName) 
					&& segment.getSegment().getDataObjectName().equals(doName)
					&& segment.getSegment().getProjectName().equals(doProject))
			{
				return segment;
			}
		}
		return null;
	}

	@Override
	public int hashCode()
	{
		// Ids with the same number of steps share a hash.
		return steps.size(); // cheap hash, consistent with equals
	}

	@Override
	public boolean equals(Object obj)
	{
		// Steps are compared with the step class's equals, which ignores object and project names,
		// so ids differing only there are equal.
		if (obj instanceof DataFormatId)
		{
			DataFormatId second = (DataFormatId) obj;

			if (steps.size() != second.steps.size())
			{
				return false;
			}

			for (int i = 0; i < steps.size(); i++)
			{
				if (!steps.get(i).equals(second.steps.get(i)))
				{
					return false;
				}
			}

			return true;
		}
		return false;
	}
	
	/**
	 * One stack entry in Verify, naming the object and project the walk is currently inside.
	 */
	private static class DOInfo
	{
		private String dataObjectName;

		private String projectName;

		public DOInfo(String dataObjectName, String projectName)
		{
			this.dataObjectName = dataObjectName;
			this.projectName = projectName;
		}

		public String getDataObjectName()
		{
			return dataObjectName;
		}

		public String getProjectName()
		{
			return projectName;
		}
	}
}
