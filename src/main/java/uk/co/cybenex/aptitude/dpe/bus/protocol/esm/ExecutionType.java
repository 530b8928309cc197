/*
 * Execution modes with the signed wire codes 1 to 3 that ChangeProjectStateRequest sends and
 * reads.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

public enum ExecutionType {
  ET_Normal(0x01),
  ET_Recording(0x02),
  ET_Playing(0x03);

  private int mnemonic;

  ExecutionType(int mnemonic) {
    this.mnemonic = mnemonic;
  }

  public int getMnemonic() {
    return mnemonic;
  }

  /**
   * An unmatched code, for example 0, returns null rather than a default, so callers receive null.
   */
  public static ExecutionType getByMnemonic(int mnemonic) {
    for (ExecutionType type : ExecutionType.values())
      if (type.getMnemonic() == mnemonic)
        return type;

    return null;
  }
}
