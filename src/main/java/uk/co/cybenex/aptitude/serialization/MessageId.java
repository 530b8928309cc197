/*
 * Runtime-retained annotation for types that attaches a string id, which reflection can read while
 * the program runs.
 */
package uk.co.cybenex.aptitude.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares message id
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageId {
	
	  String value();
	  
}
