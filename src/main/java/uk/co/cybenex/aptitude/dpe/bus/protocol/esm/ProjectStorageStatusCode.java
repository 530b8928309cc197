/*
 * Storage outcome codes: 0 means success, and 1 to 6 each name a specific failure.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

public enum ProjectStorageStatusCode
{
    STATUS_OK((short)0),
    ERR_SCHEMA_NOT_FOUND((short)1),
    ERR_PROJ_LOCKED((short)2),
    ERR_PROJ_NOT_FOUND((short)3),
    ERR_PROJ_ELEM_NOT_FOUND((short)4),
    ERR_PROJ_ELEM_REV_NOT_FOUND((short)5),
    ERR_UNEXPECTED_EXCEPTION((short)6);

    private short mnemonic;

    private ProjectStorageStatusCode(final short mnemonic)
    {
        this.mnemonic = mnemonic;
    }

    /**
     * Widens the stored short to int, so getByMnemonic compares ints and ProjectStorageStatus
     * passes this int on to writeShort.
     */
    public int getMnemonic()
    {
        return this.mnemonic;
    }

    public static ProjectStorageStatusCode getByMnemonic(final short mnemonic)
    {
        for (final ProjectStorageStatusCode code : ProjectStorageStatusCode.values())
        {
            if (code.getMnemonic() == mnemonic)
            {
                return code;
            }
        }

        // When no constant matches, the result is null.
        return null;
    }
}
