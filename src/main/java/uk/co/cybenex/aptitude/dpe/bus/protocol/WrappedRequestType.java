/*
 * Request kinds with the integer codes 0, 1 and 2 that AptitudeServerWrappedRequest sends on the
 * wire.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol;

public enum WrappedRequestType {
  NORMAL(0),
  LOGIN(1),
  LOGOUT(2);

  private int mnemonic;

  public int getMnemonic()
  {
    return mnemonic;
  }

  WrappedRequestType(int mnemonic)
  {
    this.mnemonic = mnemonic;
  }

  /**
   * Linear search over the values; an unmatched code such as 7 returns NORMAL.
   */
  public static WrappedRequestType getByMnemonic(int mnemonic)
  {
    for (WrappedRequestType type : values())
      if (type.getMnemonic() == mnemonic)
        return type;
    return NORMAL;
  }
}
