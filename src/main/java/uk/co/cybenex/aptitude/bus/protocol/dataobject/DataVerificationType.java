package uk.co.cybenex.aptitude.bus.protocol.dataobject;

/**
 * Specifies which type of data validation is done over the data message when deserializing it.
 *
 * FORMAT_ID checks the message against its DataFormatId; NONE skips this check.
 */
public enum DataVerificationType
{
    /**
     * Mnemonics are cast to byte, so they must stay within the range −128 to 127.
     */
    NONE(0),
    FORMAT_ID(1);

    protected byte mnemonic;

    DataVerificationType(int mnemonic)
    {
        this.mnemonic = (byte)mnemonic;
    }

    /**
     * Returns null for an unknown byte, and callers switching on the result would then throw.
     */
    public static DataVerificationType getByMnemonic( byte mnemonic )
    {
        for( DataVerificationType type : DataVerificationType.values() )
            if( type.mnemonic == mnemonic )
                return type;

        return null;
    }

    public byte getMnemonic()
    {
        return mnemonic;
    }
}
