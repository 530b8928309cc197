/*
 * Names the security models with fixed integer mnemonics 0, 1 and 2, used to exchange them as
 * ints.
 */
package uk.co.cybenex.aptitude.bus.protocol;

public enum SecurityModel
{
    Basic(0), NTLM(1), SiteMinder(2);
    
    private int mnemonic;
    
    private SecurityModel(int mnemonic)
    {
        this.mnemonic = mnemonic;
    }
    
    public int getMnemonic()
    {
        return mnemonic;
    }
    
    /**
     * Linear search over values(); an unmatched code such as 3 returns null rather than throwing.
     */
    public static SecurityModel getByMnemonic( int mnemonic )
    {
        for( SecurityModel model : SecurityModel.values() )
            if( model.mnemonic == mnemonic )
            return model;
        
        return null;
    }
}
