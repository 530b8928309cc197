/*
 * Marks a project element as type ENRICHMENT_SCHEMA and adds no fields or methods beyond the fixed
 * type it passes to the superclass.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.enrichmentschema;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

public class EnrichmentSchema extends AptitudeProjectElement {

	private static final long serialVersionUID = 2093488239776223663L;

	public EnrichmentSchema() {
		super(AptitudeProjectElementType.ENRICHMENT_SCHEMA);
	}

}
