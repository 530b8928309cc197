/*
 * Holds a procedure reference, a block name, an int y and two mapping lists for one procedure
 * call. The lists are created with the object and have no setters, so callers fill them by adding
 * to the lists that getInputMappings and getOutputMappings return.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht;

import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.dpe.metamodel.procedure.Procedure;

/**
 * A call of a procedure inside a segment link, with the mappings of its inputs and outputs.
 */
public class ProcedureBlock
{
	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public Procedure getProcedure()
	{
		return procedure;
	}

	public void setProcedure(Procedure procedure)
	{
		this.procedure = procedure;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<ProcedureBlockMappingItem> getInputMappings()
	{
		return inputMappings;
	}

	public List<ProcedureBlockMappingItem> getOutputMappings()
	{
		return outputMappings;
	}

	private int y;
	private Procedure procedure;
	private String name;
	private List<ProcedureBlockMappingItem> inputMappings = new ArrayList<ProcedureBlockMappingItem>();
	private List<ProcedureBlockMappingItem> outputMappings = new ArrayList<ProcedureBlockMappingItem>();
}
