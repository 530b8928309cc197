/*
 * Thin wrappers over log4j's Logger.getLogger.
 */
package uk.co.cybenex.aptitude.log;

import org.apache.log4j.Logger;

public class LogUtil {

    public static Logger getLogger()
    {
    	// Index 2 skips getStackTrace and this method, so the logger is named after the calling
    	// class.
    	StackTraceElement st = Thread.currentThread().getStackTrace()[2];
    	return Logger.getLogger(st.getClassName());
    }
    
    public static Logger getLogger(String sClassName)
    {
    	return Logger.getLogger(sClassName);
    }
    
}
