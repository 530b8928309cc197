package uk.co.cybenex.aptitude.dpe.bus.metamodel.dataobject;

import uk.co.cybenex.aptitude.data.dataobject.DataSegment;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementId;

/**
 *
 * Placeholder segment standing for a segment of another data object, replaced once dependencies are resolved.
 * 
 */
class ReferencedDataSegment extends DataSegment {

    private static final long serialVersionUID = -2719105547380043070L;

    private AptitudeProjectElementId referenceId;

    /**
     * Constructor for this class.
     * 
     * @param name
     * @param referenceId
     */
    public ReferencedDataSegment(String name, AptitudeProjectElementId referenceId) {
        // The placeholder takes its project and owning name from the referenced element, not from
        // the data object that contains it.
        super(name, referenceId.getSourceProjectId(), referenceId.getName());
        this.referenceId = referenceId;
    }

    public AptitudeProjectElementId getReferenceId() {
        return referenceId;
    }

    /* (non-Javadoc)
     * @see uk.co.cybenex.aptitude.data.dataobject.DataSegment#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReferencedDataSegment) {
            ReferencedDataSegment second = (ReferencedDataSegment)obj;
            // Two placeholders are equal only if they match as segments and point at the same
            // element id; any other type, including a plain DataSegment, is never equal.
            return super.equals(second) && getReferenceId().equals(second.getReferenceId());
        }
        return false;
    }

    /* (non-Javadoc)
     * @see uk.co.cybenex.aptitude.data.dataobject.DataSegment#getSegmentOriginAsString()
     */
    @Override
    protected String getSegmentOriginAsString() {
        // Marks this segment as an unresolved external reference when a segment's origin is
        // printed.
        return "[REFER] ";
    }
}
