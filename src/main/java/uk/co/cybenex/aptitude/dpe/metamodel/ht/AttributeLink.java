package uk.co.cybenex.aptitude.dpe.metamodel.ht;

/**
 * Links a source attribute path to a target attribute path, optionally through a procedure block.
 */
public class AttributeLink
{
	public String getPathFrom()
	{
		return pathFrom;
	}

	public void setPathFrom(String pathFrom)
	{
		this.pathFrom = pathFrom;
	}

	public String getPathTo()
	{
		return pathTo;
	}

	public void setPathTo(String pathTo)
	{
		this.pathTo = pathTo;
	}

	public String getProcedureBlockName()
	{
		return procedureBlockName;
	}

	public void setProcedureBlockName(String procedureBlockName)
	{
		this.procedureBlockName = procedureBlockName;
	}

	/**
	 * All three fields start null; nothing here requires a path or a block name to be set.
	 */
	private String pathFrom;
	private String pathTo;
	private String procedureBlockName;
}
