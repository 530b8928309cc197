/*
 * Three batch mode kinds: UNKNOWN, STP and BATCH.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht.enums;

public enum BatchModeType
{
	UNKNOWN,
	STP,
	BATCH;
}
