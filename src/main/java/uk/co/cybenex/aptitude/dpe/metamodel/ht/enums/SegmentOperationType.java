/*
 * Operation a segment link performs; SegmentLink defaults to UNKNOWN.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht.enums;

public enum SegmentOperationType
{
	UNKNOWN,
	DELETE,
	INSERTION,
	REDUCTION,
	REPLACE,
	SELECT,
	UPDATE;
}
