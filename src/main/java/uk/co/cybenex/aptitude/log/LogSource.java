/*
 * Origins tagged on log events, each with an integer mnemonic; getByMnemonic returns null for an
 * unmatched value, and the bus appender always sends WS.
 */
package uk.co.cybenex.aptitude.log;

public enum LogSource {
	UNKNOWN(0x00000000),
	SRV(0x00000001),
	BUS(0x00000002),
	ENG(0x00000003),
	EXE(0x00000004),
	WS(0x00000005);

	protected int mnemonic;

	LogSource(int b) {
		mnemonic = b;
	}

	public int getMnemonic() {
		return mnemonic;
	}

	public static LogSource getByMnemonic(int mnemonic) {
		for (LogSource model : LogSource.values()) {
			if (model.mnemonic == mnemonic) {
				return model;
			}
		}
		return null;
	}
}
