/*
 * Error detail block decoded from three count-prefixed sequences in turn: strings, ints and
 * Reference entries. It has only a static read factory and no write. The getters return the
 * internal lists themselves, so any change a caller makes to them is seen by every other holder of
 * the same instance.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.error;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;

public class ErrorDetails 
{
	private List<String> stringsVector = new ArrayList<String>();
	private List<Integer> sizesVector = new ArrayList<Integer>();
	private List<Reference> referencesVector = new ArrayList<Reference>();


	public ErrorDetails() 
	{
		super();
	}

	/**
	 * Each section is an int count followed by that many items, and the sections must arrive in
	 * this order. A count of 0 leaves that list empty. Each Reference entry uses Reference.read,
	 * which takes two strings and a signed int.
	 */
	public static ErrorDetails read(IDeserializer deserializer, Date timeout) throws TimeoutException, 
	IOException, ClassNotFoundException 
	{
		ErrorDetails details = new ErrorDetails();
		int size = deserializer.readInt(timeout);
		for (int i = 0; i < size; i++) {
			details.stringsVector.add(deserializer.readString(timeout));
		}
		size = deserializer.readInt(timeout);
		for (int i = 0; i < size; i++) {
			details.sizesVector.add(deserializer.readInt(timeout));
		}
		size = deserializer.readInt(timeout);
		for (int i = 0; i < size; i++) {
			Reference r = new Reference();
			r.read(deserializer, timeout);
			details.referencesVector.add(r);
		}
		return details;
	}

	public List<String> getStringsVector() 
	{
		return stringsVector;
	}

	public List<Integer> getSizesVector() 
	{
		return sizesVector;
	}

	public List<Reference> getReferencesVector() 
	{
		return referencesVector;
	}



}
