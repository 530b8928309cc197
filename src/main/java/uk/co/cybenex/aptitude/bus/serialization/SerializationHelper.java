/*
 * Shared wire-format constants: the object id written for null and the one-byte tags that precede
 * tagged values, plus a date parsing helper.
 */
package uk.co.cybenex.aptitude.bus.serialization;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SerializationHelper {
	public static int					NULL_OBJECT_ID		= -1;

	/**
	 * Type tags written before specific value types on the stream.
	 */
	public static final byte			uint8				= 0x21;
	public static final byte			uint16				= 0x22;
	public static final byte			uint32				= 0x24;
	public static final byte			uint64				= 0x28;

	public static final byte			int8				= 0x61;
	public static final byte			int16				= 0x62;
	public static final byte			int32				= 0x64;
	public static final byte			int64				= 0x68;

	public static final byte			boolt				= 0x11;

	public static Date DateFromString(String s)
	{
		// Uses the default-locale SimpleDateFormat pattern and returns null, rather than throwing,
		// when the text does not parse.
		return new SimpleDateFormat().parse(s, new ParsePosition(0));
	}
}
