package uk.co.cybenex.aptitude.dpe.bus.metamodel.dataobject;

import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;

/**
 *
 * A small wrapper class storing information about a reference to another segment.
 * 
 */
class SegmentReference {

    /**
     * Name of the target segment: inside the current data object when dataObjectReference is null,
     * otherwise inside the referenced data object.
     */
    private String segmentName;
    /**
     * Name under which the target is added as a sub segment of the referencing segment.
     */
    private String displayName;
    private AptitudeProjectElementId dataObjectReference;

    /**
     * Constructor for this class.
     * 
     * @param segmentName
     * @param displayName
     * @param dataObjectReference may be null if this reference refers to a segment in the current
     *        data object.
     */
    public SegmentReference(String segmentName, String displayName,
            AptitudeProjectElementId dataObjectReference) {
        super();
        this.dataObjectReference = dataObjectReference;
        this.displayName = displayName;
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public AptitudeProjectElementId getDataObjectReference() {
        return dataObjectReference;
    }

}
