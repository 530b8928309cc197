/*
 * Update modes an attribute may use; SegmentLink defaults to FIRST.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht.enums;

public enum AttributeUpdateMode
{
	UNKNOWN,
	LAST,
	LAST_NN,
	FIRST,
	MAXIMUM,
	MINIMUM,
	SUM,
	PRODUCT,
	GROUP_KEY,
	FIRST_NOT_NULL,
	NONE
}
