/*
 * Pairs a segment with references to its children, each giving the child's position in the flat
 * segment list and its reference name. The constructor keeps the list it is given, not a copy.
 */
package uk.co.cybenex.aptitude.data.dataobject;

import java.util.ArrayList;
import java.util.List;

public class DataSegmentWithReferences {
    private DataSegment segment;
    private List<DataSegmentReference> references = new ArrayList<DataSegmentReference>();

    public DataSegmentWithReferences(DataSegment segment, List<DataSegmentReference> references) {
        this.segment = segment;
        this.references = references;
    }

    public DataSegment getSegment() {
        return segment;
    }

    public void setSegment(DataSegment segment) {
        this.segment = segment;
    }

    public List<DataSegmentReference> getReferences() {
        return references;
    }
}
