/*
 * Pairs a procedure attribute name with a data-object attribute name; both strings are null until
 * their setters run, and nothing checks that they match.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht;

public class ProcedureBlockMappingItem
{
	public String getProcedureAttribute()
	{
		return procedureAttribute;
	}

	public void setProcedureAttribute(String procedureAttribute)
	{
		this.procedureAttribute = procedureAttribute;
	}

	public String getDataObjectAttribute()
	{
		return dataObjectAttribute;
	}

	public void setDataObjectAttribute(String dataObjectAttribute)
	{
		this.dataObjectAttribute = dataObjectAttribute;
	}

	private String procedureAttribute;
	private String dataObjectAttribute;
}
