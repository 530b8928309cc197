/*
 * Two run states, with code 0 for Stopped and 1 for Running.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

public enum ProjectState
{
    Stopped(0),
    Running(1);

    private int mnemonic;

    private ProjectState(final int mnemonic)
    {
        this.mnemonic = mnemonic;
    }

    public int getMnemonic()
    {
        return this.mnemonic;
    }

    public static ProjectState getByMnemonic(final int mnemonic)
    {
        for (final ProjectState state : ProjectState.values())
        {
            if (state.getMnemonic() == mnemonic)
            {
                return state;
            }
        }

        // An unknown code yields null, unlike ProjectElementRequestType, so callers must check the
        // result.
        return null;
    }
}
