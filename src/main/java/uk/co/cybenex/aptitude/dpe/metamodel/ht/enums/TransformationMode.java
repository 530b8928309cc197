/*
 * Transformation modes; HierarchyTransformation starts at NORMAL, not UNKNOWN.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht.enums;

public enum TransformationMode
{
	UNKNOWN,
	COPY,
	NORMAL
}
