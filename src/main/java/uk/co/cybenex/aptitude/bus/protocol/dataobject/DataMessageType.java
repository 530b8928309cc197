/*
 * Message-type codes sent as single bytes: NONE is 0 and PLAIN_MESSAGE is 1. getByMnemonic scans
 * values() and returns null for any other byte.
 */
package uk.co.cybenex.aptitude.bus.protocol.dataobject;

public enum DataMessageType
{
    NONE(0),
    PLAIN_MESSAGE(1);

    protected byte mnemonic;

    DataMessageType(int mnemonic)
    {
        this.mnemonic = (byte)mnemonic;
    }

    public static DataMessageType getByMnemonic( byte mnemonic )
    {
        for( DataMessageType type : DataMessageType.values() )
            if( type.mnemonic == mnemonic )
                return type;

        return null;
    }

    public byte getMnemonic()
    {
        return mnemonic;
    }
}
