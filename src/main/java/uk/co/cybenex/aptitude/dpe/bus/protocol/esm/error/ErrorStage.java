/*
 * Error stages with integer wire codes, decoded by SymmetricErrorForCommunication when it reads an
 * error.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error;

public enum ErrorStage 
{
	STAGE_VALIDATION(0),
	STAGE_COMPILATION(1);
	
	
	private int mnemonic;
	
	
	ErrorStage(int mnemonic) 
	{
		this.mnemonic = mnemonic;
	}
	
	public int getMnemonic() 
	{
		return mnemonic;
	}
	
	/**
	 * Returns null for an unmatched code, e.g. 2 gives null, so callers must handle a null stage.
	 */
	public static ErrorStage getByMnemonic(int mnemonic) 
	{

		//
		// Step through all possible enumeration values
		//
		for (ErrorStage stage : ErrorStage.values()) {
			if (stage.getMnemonic() == mnemonic) {
				return stage;
			}
		}

		//
		// Didn't find it
		// 
		return null;		
	}

}
