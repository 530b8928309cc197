/*
 * Describes one hierarchy transformation as a project element of type HIERARCHY_TRANSFORMATION. It
 * holds input and output data objects, executable, dynamic, batch and web-service flags, a
 * description, a mode and an ordered list of segment links. All fields are plain mutable state
 * with no checks, and input, output and description stay null until set.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht;

import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.TransformationMode;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

public class HierarchyTransformation extends AptitudeProjectElement
{
	private static final long serialVersionUID = -8138895236187201477L;

	/**
	 * No setter exists for the links, so callers add to the live list returned here; it is created
	 * with the object and starts empty rather than null.
	 */
	public List<SegmentLink> getSegmentsLinks() {
		return segmentsLinks;
	}

	private boolean executable;
	private DataObject input;
	private DataObject output;
	private boolean dynamic;
	private boolean batchMode;
	private boolean enabledInWebService;
	private String description;
	/**
	 * Defaults to NORMAL, not UNKNOWN, so a new transformation reports NORMAL before any setter
	 * runs.
	 */
	private TransformationMode transformationMode = TransformationMode.NORMAL;

	public HierarchyTransformation()
	{
		super(AptitudeProjectElementType.HIERARCHY_TRANSFORMATION);
	}

	public boolean isExecutable()
	{
		return executable;
	}

	public void setExecutable(boolean executable)
	{
		this.executable = executable;
	}

	public DataObject getInput()
	{
		return input;
	}

	public DataObject getOutput()
	{
		return output;
	}

	public boolean isDynamic()
	{
		return dynamic;
	}

	public void setDynamic(boolean dynamic)
	{
		this.dynamic = dynamic;
	}

	public boolean isBatchMode()
	{
		return batchMode;
	}

	/**
	 * Reads the flag written by setEnabledInWebService.
	 */
	public boolean isEnanledInWebService() {
		return enabledInWebService;
	}

	public void setBatchMode(boolean batchMode)
	{
		this.batchMode = batchMode;
	}

	public void setEnabledInWebService(boolean enabled) {
		this.enabledInWebService = enabled;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setInput(DataObject input)
	{
		this.input = input;
	}

	public void setOutput(DataObject output)
	{
		this.output = output;
	}

	public TransformationMode getTransformationMode()
	{
		return transformationMode;
	}

	public void setTransformationMode(TransformationMode transformationMode)
	{
		this.transformationMode = transformationMode;
	}

	/**
	 * Field initializers run before the constructor body, so this list exists once construction
	 * finishes even though it is declared last.
	 */
	private List<SegmentLink> segmentsLinks = new ArrayList<SegmentLink>();
}
