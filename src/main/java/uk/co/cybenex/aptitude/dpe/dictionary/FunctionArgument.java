/*
 * Holds an argument's name and attribute type, set once by the constructor with no null checks and
 * only read afterwards.
 */
package uk.co.cybenex.aptitude.dpe.dictionary;

import uk.co.cybenex.aptitude.data.AttributeType;

/**
 * A named, typed argument of a Function.
 */
public class FunctionArgument
{
	private String name;
	private AttributeType type;

	public FunctionArgument(String name, AttributeType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public AttributeType getType()
	{
		return type;
	}
}
