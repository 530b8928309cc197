/*
 * How a segment link maps; SegmentLink starts at UNKNOWN.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht.enums;

public enum SegmentMappingType
{
	UNKNOWN,
	ATTRIBUTE,
	RULE;
}
