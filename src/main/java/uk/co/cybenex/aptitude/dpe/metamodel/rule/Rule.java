/*
 * Project element of type RULE with no state of its own; a SegmentLink may hold one through
 * setRule.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.rule;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

public class Rule extends AptitudeProjectElement {

	private static final long serialVersionUID = 265322774169092009L;

	public Rule() {
		super(AptitudeProjectElementType.RULE);
	}
}
