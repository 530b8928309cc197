/*
 * Kinds of project element, each with a display name. getTypeByName matches that name exactly and
 * case-sensitively and returns UNKNOWN when nothing matches, including for null; an empty string
 * matches UNKNOWN's own name.
 */
package uk.co.cybenex.aptitude.metamodel;

public enum AptitudeProjectElementType {

	UNKNOWN(""),
	PROCEDURE("Procedure"),
	HIERARCHY_TRANSFORMATION("TransformationNode"),
	DATA_OBJECT("DataObject"),
	ENRICHMENT_SCHEMA("EnrichmentSchema"),
	RULE("Rule");
	
	private String name;
	
	AptitudeProjectElementType(String name)
	{
		this.name = name;
	}
	
	public static AptitudeProjectElementType getTypeByName(String name)
	{
		for (AptitudeProjectElementType type: AptitudeProjectElementType.values())
		{
			if (type.name.equals(name))
			{
				return type;
			}
		}
		
		return UNKNOWN;
	}

	public String getName() {
		return name;
	}
}
