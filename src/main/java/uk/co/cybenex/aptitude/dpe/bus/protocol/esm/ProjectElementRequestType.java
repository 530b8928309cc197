/*
 * Maps the three request kinds to the int codes 0, 1 and 2 used on the wire.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

public enum ProjectElementRequestType
{
    NOTHING(0),
    ELEM_HEADER_ONLY(1),
    FULL_SOURCE_WITHOUT_OUTER_HEADER(2);

    private int mnemonic;

    private ProjectElementRequestType(final int mnemonic)
    {
        this.mnemonic = mnemonic;
    }

    public int getMnemonic()
    {
        return this.mnemonic;
    }

    public static ProjectElementRequestType getByMnemonic(final int mnemonic)
    {
        for (final ProjectElementRequestType type : ProjectElementRequestType.values())
        {
            if (type.getMnemonic() == mnemonic)
            {
                return type;
            }
        }

        // An unknown code falls back to NOTHING rather than null, so callers of this lookup never
        // receive null.
        return NOTHING;
    }
}
