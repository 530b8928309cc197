/*
 * Server operation results with codes 1 to 4. getByMnemonic maps an unknown code, for example 0,
 * to Unspecified.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

public enum CommonServerOperationResponse {
  OK(0x01),
  ServerError(0x02),
  RecordRemoved(0x03),
  Unspecified(0x04);

  private int mnemonic;

  CommonServerOperationResponse(int mnemonic) {
    this.mnemonic = mnemonic;
  }

  public int getMnemonic() {
    return mnemonic;
  }

  public static CommonServerOperationResponse getByMnemonic(int mnemonic) {
    for (CommonServerOperationResponse response : CommonServerOperationResponse.values())
      if (response.getMnemonic() == mnemonic)
        return response;

    return Unspecified;
  }
}
