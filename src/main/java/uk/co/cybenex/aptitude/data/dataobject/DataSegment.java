/*
 * Defines one segment of a data object: its name, owning project and data object, an ordered
 * attribute list, and child segments reached by reference names. addSubSegment fills three
 * structures together: an insertion-ordered child list, a map from reference name to segment, and
 * a map from position to reference name. As a result, index i in getSubSegments() pairs with
 * getReferenceNameByIndex(i). A child may sit under several parents and the graph may loop back on
 * itself, which the printing walk detects. Identity is the segment name plus the data object name.
 */
package uk.co.cybenex.aptitude.data.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.cybenex.aptitude.data.Attribute;

public class DataSegment implements Serializable {
    private static final long serialVersionUID = 2306523294257755662L;
    
    private String name;
    private String dataObjectName;
    private String projectName;
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private Map<String, DataSegment> subSegments = new HashMap<String, DataSegment>();
    /**
     * Maps an attribute name to its position once getAttributeIndex has found it.
     */
    private Map<String, Integer> attributesIndicesCache = new HashMap<String, Integer>();
    
    private List<DataSegment> subsegmentsOrdered =  new ArrayList<DataSegment>();
    private Map<Integer,String> subsegmentIndicesCache = new HashMap<Integer,String>();
    
    public DataSegment(String name, String projectName, String dataObjectName) {
        this.name = name;
        this.projectName = projectName;
        this.dataObjectName = dataObjectName;
    }
    
    public String getName() {
        return name;
    }
    
    public List<Attribute> getAttributes() {
        return attributes;
    }
    
    public List<DataSegment> getSubSegments() {
        return subsegmentsOrdered;
    }
    
    public DataSegment getSubSegment(String referenceName) {
        return subSegments.get(referenceName);
    }

    /**
     * Reference names are expected to be distinct. The recorded index is the name map's size after
     * the put, which equals the new child's list position only when the name was new. For example,
     * adding refs a then b records indices 0 and 1.
     */
    public void addSubSegment(String referenceName, DataSegment segment) {
        subsegmentsOrdered.add(segment);
        subSegments.put(referenceName, segment);
        subsegmentIndicesCache.put(subSegments.size() - 1, referenceName);
    }
    
    public Set<String> getReferenceNames() {
        // Returns a copy, so callers can change the set without touching this segment's
        // references.
        return new HashSet<String>(subSegments.keySet());
    }
    
    public int getSubsegmentIndexByReferenceName(String refName) {
        // Linear search over the index map; returns -1 when no child uses that reference name.
        for (int index : subsegmentIndicesCache.keySet()) {
            if (subsegmentIndicesCache.get(index).equals(refName)) {
                return index;
            }
        }
        return -1;
    }
    
    public String getReferenceNameByIndex(int index) {
        return subsegmentIndicesCache.get(index);
    }
    
    /**
     * Swaps every child equal to original, by name and data object name, in both the ordered list
     * and the name map. Reference names and indices stay as they were.
     */
    public void replaceSegment(DataSegment original, DataSegment replacement) {
        for (int index = 0; index < subsegmentsOrdered.size(); index++) {
            if (subsegmentsOrdered.get(index).equals(original)) {
                subsegmentsOrdered.set(index, replacement);
            }
        }
        for (String referenceName : subSegments.keySet()) {
            if (subSegments.get(referenceName).equals(original)) {
                subSegments.put(referenceName, replacement);
            }
        }
    }
    
    public String getDataObjectName() {
        return dataObjectName;
    }
    
    public String getProjectName() {
        return projectName;
    }
    
    public boolean hasAttributesWithDefaultValues() {
        for (Attribute attrib : attributes) {
            if (attrib.getDefaultValue() != null) {
                return true;
            }
        }
        return false;
    }
    
    public int getAttributeIndex(String attrName) {
        // Only hits are cached, so an unknown name is searched again on each call and yields -1.
        // With duplicate names the first match wins. A cached index is not updated if the list
        // from getAttributes is later changed.
        Integer index = attributesIndicesCache.get(attrName);
        if (index == null) {
            int i = 0;
            for (Attribute attr : attributes) {
                if (attr.getName().equals(attrName)) {
                    index = i;
                    break;
                }
                i++;
            }
            if (index != null) {
                attributesIndicesCache.put(attrName, index);
            }
        }
        return index == null ? -1 : index;
    }
    
    public String toString() {
        StringBuilder builder = new StringBuilder();
        toString(builder, "  ", getName(), new ArrayList<String>());
        return builder.toString();
    }
    
    /**
     * visitedSegments holds project:dataObject:name keys so a segment already printed on this walk
     * is shown as [REC] instead of recursing.
     */
    private void toString(StringBuilder builder, String prefix, String refName, List<String> visitedSegments) {
        // Keys are never removed during the walk. A segment reached twice, whether through a cycle
        // or through two parents, is printed in full once and as a [REC] line after that.
        visitedSegments.add(getProjectName() + ":" + getDataObjectName() + ":" + getName());
        builder.append(prefix).append(getSegmentOriginAsString()).append("Segment: ").append(refName)
                .append("[").append(getProjectName()).append(":").append(getDataObjectName())
                .append(":").append(getName()).append("]").append("\n");
        // Attributes sit two spaces deeper than the header and children four. From the top-level
        // prefix of two spaces, attributes land at four and child headers at six.
        prefix = prefix + "  ";
        for (Attribute attr : attributes) {
            builder.append(prefix).append(attr.toString());
        }
        builder.append("\n");
        prefix = prefix + "  ";
        for (int i = 0; i < subsegmentsOrdered.size(); i++) {
            DataSegment seg = getSubSegments().get(i);
            refName = getReferenceNameByIndex(i);
            if (!visitedSegments.contains(seg.getProjectName() + ":" + seg.getDataObjectName()
                    + ":" + seg.getName())) {
                seg.toString(builder, prefix, refName, visitedSegments);
            } else {
                builder.append(prefix).append(refName).append(" ").append(seg.getProjectName())
                        .append(":").append(seg.getDataObjectName()).append(":")
                        .append(seg.getName()).append(" [REC]");
            }
            builder.append("\n");
        }
    }
    
    public int hashCode() {
        // Hashes the name only, which stays consistent with equals because equal segments always
        // share a name.
        return name.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof DataSegment) {
            DataSegment other = (DataSegment)obj;
            return other.getName().equals(getName()) && other.getDataObjectName().equals(getDataObjectName());
        }
        return false;
    }
    
    /**
     * Returns descriptive text with segment origin.
     */
    protected String getSegmentOriginAsString() {
        // Subclasses can override this tag to show where a segment comes from; the base class
        // reports local.
        return "[LOCAL] ";
    }
    
}
