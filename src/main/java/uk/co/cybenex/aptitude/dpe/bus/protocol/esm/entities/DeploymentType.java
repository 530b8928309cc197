/*
 * Deployment kinds with their integer wire codes; Project decodes and re-encodes its deployment
 * field through this lookup.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities;

public enum DeploymentType 
{
	COMPILATION_TYPE_NORMAL(0),
	COMPILATION_TYPE_TESTING(1);
	
	private int mnemonic;
	
	DeploymentType(int mnemonic) 
	{
		this.mnemonic = mnemonic;
	}
	
	/**
	 * Returns null for an unmatched code, e.g. 2 gives null.
	 */
	public static DeploymentType getByMnemonic(int mnemonic) 
	{

		//
		// Step through all possible enumeration values
		//
		for (DeploymentType type : DeploymentType.values()) {
			if (type.getMnemonic() == mnemonic) {
				return type;
			}
		}

		//
		// Didn't find it
		// 
		return null;		
	}

	public int getMnemonic() 
	{
		return mnemonic;
	}
}
