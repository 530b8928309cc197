/*
 * Maps integer codes from the bus to function categories. The codes are not contiguous: 16 to 20
 * are unused and OPERATOR is 100.
 */
package uk.co.cybenex.aptitude.dpe.dictionary;

public enum FunctionCategory
{
	NOTDEF(0), FUNCALENDAR(1), FUNSTRING(2), FUNNUMERIC(3), FUNNULLHANDLING(4), FUNBINARY(5), FUNCOMPLUS(6), FUNMONITORING(
			7), FUNOTHER(8), NAMECALENDAR(9), VARINPUT(10), VARCONTROL(11), VAROTHER1(12), VAROTHER2(13), VAROTHER3(
			14), VAROTHER4(15), OTHER1(21), OTHER2(22), OTHER3(23), OPERATOR(100);

	private int mnemonic;

	private FunctionCategory(int mnemonic)
	{
		this.mnemonic = mnemonic;
	}

	/**
	 * Linear search over all constants; an unknown code such as 16 falls back to NOTDEF rather
	 * than throwing.
	 */
	public static FunctionCategory getCategoryByMnemonic(int mnemonic)
	{
		for (FunctionCategory cat : FunctionCategory.values())
			if (cat.mnemonic == mnemonic)
				return cat;
		return NOTDEF;
	}
}
