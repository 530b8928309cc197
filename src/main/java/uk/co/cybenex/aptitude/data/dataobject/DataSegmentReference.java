/*
 * Points to a segment by its position in a flat segment list, as DataObjectFlatRepresentation
 * assigns from its visit order, together with the name the parent uses for that child.
 */
package uk.co.cybenex.aptitude.data.dataobject;

public class DataSegmentReference {
    private String referenceName;
    private int segmentIndex;

    public DataSegmentReference() {
    }

    public DataSegmentReference(int segmentIndex, String segmentName) {
        this.segmentIndex = segmentIndex;
        this.referenceName = segmentName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String segmentName) {
        this.referenceName = segmentName;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }
}
