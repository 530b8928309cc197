/*
 * Project element of type PROCEDURE holding input and output lists of data Attribute, not the ht
 * Attribute. Both lists are created empty and are filled through their getters, since there are no
 * setters.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.procedure;

import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

public class Procedure extends AptitudeProjectElement {

	private static final long serialVersionUID = 5556058116450272999L;

	public Procedure() {
		super(AptitudeProjectElementType.PROCEDURE);
	}

	private List<Attribute> in = new ArrayList<>();
	private List<Attribute> out = new ArrayList<>();

	public List<Attribute> getIn() {
		return in;
	}

	public List<Attribute> getOut() {
		return out;
	}

	/**
	 * Prints each list with List.toString on two lines, so an empty procedure gives "Input: []"
	 * then "Output: []".
	 */
	@Override
	public String toString() {
		return "Input: " + in + "\nOutput: " + out;
	}
}
