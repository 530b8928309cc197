package uk.co.cybenex.aptitude.dpe.bus.metamodel.dataobject;

import java.util.List;

import uk.co.cybenex.aptitude.data.dataobject.DataSegment;

/**
 *
 * A small wrapper class containing a DataSegment and a List of {@link SegmentReference} objects.
 * 
 */
class SegmentWithReferences {

    /**
     * Read from the Root child; readSegments keeps the last segment for which this is true as the
     * data object's root.
     */
    private boolean isRoot;
    private DataSegment segment;
    /**
     * Unresolved references held until all segments are read and names can be looked up.
     */
    private List<SegmentReference> references;

    /**
     * Constructor for this class.
     * 
     * @param isRoot boolean flag indicating whether this segment is the root segment or not.
     * @param segment the Data Segment.
     * @param references the List of {@link SegmentReference} objects.
     */
    public SegmentWithReferences(boolean isRoot, DataSegment segment,
            List<SegmentReference> references) {
        super();
        this.isRoot = isRoot;
        this.references = references;
        this.segment = segment;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public DataSegment getSegment() {
        return segment;
    }

    public List<SegmentReference> getReferences() {
        return references;
    }

}
