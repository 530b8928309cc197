package uk.co.cybenex.aptitude.data.dataobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts hierarchical {@link DataObject} to a list of {@link DataSegmentWithReferences}
 * elements.
 */
public class DataObjectFlatRepresentation {
    private List<DataSegmentWithReferences> segments = new ArrayList<DataSegmentWithReferences>();
    private DataSegmentReference rootReference;

    /**
     * Segments in depth-first discovery order; a segment's position here becomes its index in
     * segments and in every DataSegmentReference.
     */
    private List<DataSegment> visited = new ArrayList<DataSegment>();
    private Map<DataSegment, List<DataSegment>> parentsMap = new HashMap<DataSegment, List<DataSegment>>();

    /**
     * Constructs flatten data object reprentation. The input parameter is a hierarchical
     * {@link DataObject}.
     * 
     * @param format hierarchical data object.
     */
    public DataObjectFlatRepresentation(DataObject format) {
        // Visiting must finish before the root reference is built, because the root's index comes
        // from the visited list.
        visit(format.getRootSegment());
        rootReference = new DataSegmentReference(visited.indexOf(format.getRootSegment()), format
                .getRootSegment().getName());
        construct();
    }

    private void visit(DataSegment segment) {
        // Parents are recorded before the visited check so a segment reached again through another
        // parent still gets that parent added; a shared child ends up with both parents.
        for (DataSegment child : segment.getSubSegments()) {
            List<DataSegment> allParents = parentsMap.get(child);
            if (allParents == null) {
                allParents = new ArrayList<DataSegment>();
                parentsMap.put(child, allParents);
            }
            if (!allParents.contains(segment)) {
                allParents.add(segment);
            }
        }

        // Stops recursion on segments seen before, which keeps recursive structures from looping
        // forever and each segment listed once.
        if (visited.contains(segment)) {
            return;
        }
        visited.add(segment);
        for (DataSegment child : segment.getSubSegments()) {
            visit(child);
        }
    }

    private void construct() {
        for (DataSegment segment : visited) {
            List<DataSegmentReference> references = new ArrayList<DataSegmentReference>();
            for (int i = 0; i < segment.getSubSegments().size(); i++) {
                DataSegment refSegment = segment.getSubSegments().get(i);
                DataSegmentReference reference = new DataSegmentReference(visited
                        .indexOf(refSegment), segment.getReferenceNameByIndex(i));
                references.add(reference);
            }
            DataSegmentWithReferences segWR = new DataSegmentWithReferences(segment, references);
            segments.add(segWR);
        }
        // Cleared once indices are fixed; parentsMap is kept for getAllParentsOfSegment.
        visited.clear();
    }

    /**
     * Gets all segments of hierarchical data object. Each segment has reference indices instead
     * DataSegment subsegments header.
     * 
     * @return all segments of data object.
     */
    public List<DataSegmentWithReferences> getSegments() {
        return segments;
    }

    /**
     * Gets indexed root reference for flatten data object structure.
     * 
     * @return root segment.
     */
    public DataSegmentReference getRootReference() {
        return rootReference;
    }

    /**
     * Gets list of parent segments for input child segment.
     * 
     * @param segment The child segment.
     * @return List of all parent segments.
     */
    public List<DataSegment> getAllParentsOfSegment(DataSegment segment) {
        // Returns null for the root or any segment never reached as a child.
        return parentsMap.get(segment);
    }
}
