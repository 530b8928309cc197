/*
 * Kinds of object a Reference can name, each with an integer code from 0 to 24, plus a lookup that
 * falls back to NONE.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error;

public enum ReferenceObjectType {
	DO(0),
	DEVICE(1),
	EDF(2),
	MAPPING(3),
	TARGET(4),
	SOURCE(5),
	RO(6),
	ES(7),
	RULE(8),
	BP(9),
	HT(10),
	DEC_TAB(11),
	WS_REF(12),
	EXT_CALL(13),
	AF(14),
	AP(15),
	UIPREF(16),
	PROCEDURE(17),
	MAFO(18),
	COM_PLUS_LIBRARY(19),
	PROCEDURE_ELEMENT(20),
	AF_CONTROL(21),
	FILE_ATTACHMENT(22),
	NUM_OF_TYPES(23),
	NONE(24);

	private int mnemonic;

	ReferenceObjectType(int mnemonic) 
	{
		this.mnemonic = mnemonic;
	}

	public int getMnemonic() 
	{
		return mnemonic;
	}

	/**
	 * Linear scan with NONE as the fallback. For example, 30 gives NONE, and 23 matches
	 * NUM_OF_TYPES because that constant is an ordinary entry like the rest.
	 */
	public static ReferenceObjectType getByMnemonic(int mnemonic) 
	{

		//
		// Step through all possible enumeration values
		//
		for (ReferenceObjectType type : ReferenceObjectType.values()) {
			if (type.getMnemonic() == mnemonic) {
				return type;
			}
		}

		//
		// Didn't find it
		// 
		return NONE;		
	}

}
