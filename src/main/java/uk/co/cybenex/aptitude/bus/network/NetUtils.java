/*
 * Turns a relative number of milliseconds into an absolute deadline Date; zero gives null instead
 * of a deadline.
 */
package uk.co.cybenex.aptitude.bus.network;

import java.util.Calendar;
import java.util.Date;

public class NetUtils {
	public static Date dateFromNow(
		long iMilliseconds) {
		if (iMilliseconds == 0)
			return null;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.add(Calendar.MILLISECOND, (int)iMilliseconds);
		return calendar.getTime();
	}
}
