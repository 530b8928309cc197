/*
 * Priorities carried by log events, each paired with a fixed integer mnemonic; getByMnemonic scans
 * the constants and returns null when no value matches.
 */
package uk.co.cybenex.aptitude.log;

public enum LogPriority {
	LM_DEBUG(0x00000004),
	LM_INFO(0x00000008),
	LM_WARNING(0x00000020),
	LM_ERROR(0x00000080);

	protected int mnemonic;

	LogPriority(int b) {
		mnemonic = b;
	}

	public int getMnemonic() {
		return mnemonic;
	}

	public static LogPriority getByMnemonic(int mnemonic) {
		for (LogPriority model : LogPriority.values()) {
			if (model.mnemonic == mnemonic) {
				return model;
			}
		}
		return null;
	}
}
