package uk.co.cybenex.aptitude.bus.protocol;

/**
 * Describes how the server should call the BP : Execution or simple Event Sending
 */
public enum AptitudeCallType {
	Execute(0), Send_Event(1);

	private int mnemonic;

	private AptitudeCallType(int mnemonic)
	{
		this.mnemonic = mnemonic;
	}

	public int getMnemonic()
	{
		return this.mnemonic;
	}

	/**
	 * Linear scan over the constants; an unknown mnemonic gives null rather than an exception, so
	 * callers must check.
	 */
	public static AptitudeCallType getByMnemonic(int mnemonic)
	{
		for (AptitudeCallType type : AptitudeCallType.values())
			if (type.mnemonic == mnemonic)
				return type;

		return null;
	}
}
