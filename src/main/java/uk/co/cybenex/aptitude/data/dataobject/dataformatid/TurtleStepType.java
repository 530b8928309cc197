package uk.co.cybenex.aptitude.data.dataobject.dataformatid;

/**
 * The mnemonic is the type byte written to the wire, and the alias is its text name.
 */
public enum TurtleStepType
{
	ROOT(0, "ROOT"), // when used in data format id, root step references root data object and root segment 
	GO_UP(1, "GO_UP"), // reference of the step is irrelevant here
	GO_DOWN(2, "GO_DOWN"),
	JUMP(3, "JUMP"),
	JUMP_LOOP(4, "JUMP_LOOP");

	private int mnemonic;
	private String alias;

	private TurtleStepType(int mnemonic, String alias)
	{
		this.mnemonic = mnemonic;
		this.alias = alias;
	}

	/**
	 * Unknown mnemonics and aliases fall back to ROOT rather than failing.
	 */
	public static TurtleStepType getByMnemonic(int mnemonic)
	{
		for (TurtleStepType type : TurtleStepType.values())
		{
			if (type.mnemonic == mnemonic)
			{
				return type;
			}
		}
		return ROOT;
	}

	public static TurtleStepType getByAlias(String alias)
	{
		for (TurtleStepType type : TurtleStepType.values())
		{
			if (type.alias.equals(alias))
			{
				return type;
			}
		}
		return ROOT;
	}

	public int getMnemonic()
	{
		return mnemonic;
	}

	public String getAlias()
	{
		return alias;
	}
}
