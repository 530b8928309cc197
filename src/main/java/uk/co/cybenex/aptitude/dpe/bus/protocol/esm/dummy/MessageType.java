/*
 * Message kinds, each tied to an integer code, with a lookup from a code back to its constant.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.dummy;

public enum MessageType 
{
	TYPE_UNKNOWN(0),
	TYPE_START(1),
	TYPE_UPDATE(2),
	TYPE_GET(3),
	TYPE_END(4),
	TYPE_TEST(999);
	
	private int mnemonic;
	
	MessageType(int mnemonic) 
	{
		this.mnemonic = mnemonic;
	}
	
	public int getMnemonic() 
	{
		return mnemonic;
	}
	
	/**
	 * Linear scan over all constants; an unmatched code falls back to TYPE_UNKNOWN rather than
	 * null, e.g. 5 gives TYPE_UNKNOWN while 999 gives TYPE_TEST.
	 */
	public static MessageType getByMnemonic(int mnemonic) 
	{
		for (MessageType type : MessageType.values()) {
			if (type.getMnemonic() == mnemonic) {
				return type;
			}
		}
		return MessageType.TYPE_UNKNOWN;
	}
}
