/*
 * Maps each kind of bus service to an integer mnemonic and a short acronym, with three lookups
 * that scan the constants in declaration order and return null when nothing matches.
 */
package uk.co.cybenex.aptitude.bus.protocol;

/**
 * Lists the various service being available to the Bus.
 */
public enum AptitudeServiceType {
	/**
	 * Mnemonics are not in declaration order and skip 4, so getByMnemonic(4) returns null;
	 * changing a number changes the value BPCallRequest writes for that type.
	 */
	BusinessProcessDiagram(1, "BPD"), Microflow(0, "AS"), ComplexRule(2, "CR"), HierarchyTransformation(3, "HT"), WebService(5, "WS");

	private int mnemonic;
	private String acronym;

	private AptitudeServiceType(int mnemonic, String acronym)
	{
		this.mnemonic = mnemonic;
		this.acronym = acronym;
	}

	public int getMnemonic()
	{
		return this.mnemonic;
	}

	public String getAcronym()
	{
		return this.acronym;
	}

	public static AptitudeServiceType getByAcronym(String acro)
	{
		for (AptitudeServiceType type : AptitudeServiceType.values())
			if (type.getAcronym().equals(acro))
				return type;

		return null;
	}

	public static AptitudeServiceType getByName(String name)
	{
		for (AptitudeServiceType type : AptitudeServiceType.values())
			if (type.name().equals(name))
				return type;

		return null;
	}

	public static AptitudeServiceType getByMnemonic(int mnemonic)
	{
		for (AptitudeServiceType type : AptitudeServiceType.values())
			if (type.mnemonic == mnemonic)
				return type;

		return null;
	}
}
