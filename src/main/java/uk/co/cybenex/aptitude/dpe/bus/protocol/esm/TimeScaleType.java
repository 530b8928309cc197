/*
 * Three time scale kinds with codes 1 to 3; no constant uses 0.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

public enum TimeScaleType
{
    TST_LogarithmicScaleTime(1),
    TST_VirtualTime(2),
    TST_RealTime(3);

    private int mnemonic;

    private TimeScaleType(final int mnemonic)
    {
        this.mnemonic = mnemonic;
    }

    public int getMnemonic()
    {
        return this.mnemonic;
    }

    public static TimeScaleType getByMnemonic(final int mnemonic)
    {
        for (final TimeScaleType type : TimeScaleType.values())
        {
            if (type.getMnemonic() == mnemonic)
            {
                return type;
            }
        }

        // A code outside 1 to 3, including 0, returns null.
        return null;
    }
}
