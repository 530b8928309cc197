/*
 * Holds the values of one instance of a DataSegment: one AttributeValue per attribute of the
 * definition, in the same order, plus child records grouped by reference name. Together these form
 * a tree that mirrors the definition. Records start from the attributes' defaults and are filled
 * through setValue or by read. read and write walk the same layout: attributes in order, then for
 * each child segment in definition order a count followed by that many records. Both ends must
 * therefore use the same definition. The copy constructor builds a separate tree of records.
 */
package uk.co.cybenex.aptitude.data.dataobject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.data.AttributeValue;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class DataSegmentValues implements IMessage, Serializable {
    private static final long serialVersionUID = -1284122411837156565L;
    
    private DataSegment segmentDefinition;
    private List<AttributeValue> values = new ArrayList<AttributeValue>();

    /**
     * Keyed by reference name. A name may be absent, which write treats as zero records and
     * getSegmentValues reports as null.
     */
    private Map<String, List<DataSegmentValues>> segmentValues = new HashMap<String, List<DataSegmentValues>>();

    public DataSegmentValues(DataSegment segmentDef) {
        segmentDefinition = segmentDef;

        // Seeds every position, so getValue(i) finds an entry for each i within the definition's
        // attributes.
        for (Attribute attribute : segmentDefinition.getAttributes()) {
            values.add(initialValue(attribute));
        }
    }

    /**
     * A clone of the attribute's default value, or an empty value of its type when it has none.
     */
    private static AttributeValue initialValue(Attribute attribute) {
        AttributeValue defValue = attribute.getDefaultValue();
        // Cloning keeps edits to this record from reaching the default object held by the
        // attribute.
        return defValue == null ? AttributeValue.createValue(attribute.getType()) : defValue.clone();
    }
    
    public DataSegmentValues(DataSegmentValues original) {
        this(original.segmentDefinition);
        // The new AttributeValue objects receive the original's held values through setValue; the
        // held values themselves are handed over, not cloned.
        for(int i = 0; i < values.size(); i++) {
            values.get(i).setValue(original.values.get(i).getValue());
        }
        List<String> notEmpty = new ArrayList<>();
        // Each child record is copied recursively, so the whole subtree is duplicated.
        for (String subSegKey : original.segmentValues.keySet()) {
            notEmpty.add(subSegKey);
            List<DataSegmentValues> subValues = new ArrayList<>();
            this.segmentValues.put(subSegKey, subValues);
            for (DataSegmentValues origSubSegVal : original.segmentValues.get(subSegKey)) {
                DataSegmentValues copy = new DataSegmentValues(origSubSegVal);
                subValues.add(copy);
            }
        }
        int i = 0;
        // Afterwards every reference name of the definition maps to a list, which is empty where
        // the original had no records.
        for (DataSegment subDef : original.segmentDefinition.getSubSegments()) {
            if (!notEmpty.equals(subDef.getName())) {
                String refName = original.segmentDefinition.getReferenceNameByIndex(i);
                List<DataSegmentValues> refValues = segmentValues.get(refName);
                if (refValues == null) {
                    segmentValues.put(refName, new ArrayList<>());
                }
            }
            i++;
        }
    }

    public List<AttributeValue> getValues() {
        return values;
    }

    public Map<String, List<DataSegmentValues>> getSubsegments() {
        return segmentValues;
    }

    public AttributeValue getValue(String attribute) {
        // An unknown name gives index -1, which makes the index overload return null.
        int index = segmentDefinition.getAttributeIndex(attribute);
        return getValue(index);
    }

    public AttributeValue getValue(int index) {
        // Out-of-range indices return null instead of throwing.
        return (index >= 0 && values.size() > index) ? values.get(index) : null;
    }
    
    public void setValue(String attribute, AttributeValue value) {
        int index = segmentDefinition.getAttributeIndex(attribute);
        setValue(index, value);
    }
    
    /**
     * If a null entry is passed in the position where there is a default value for an attribute,
     * the method will update the attributeValues with the default value. Otherwise, it will use the entry passed in.
     */
    public void setValue(int index, AttributeValue value) {
        // Indices outside the attribute list are ignored silently, as is an unknown name passed to
        // the name overload.
        if (index >= 0 && values.size() > index) {
            if (value == null) {
                // Null is replaced by the same initial value the constructor gives.
                value = initialValue(segmentDefinition.getAttributes().get(index));
            }
            values.set(index, value);
        }
    }

    public void addSegmentValues(String referenceName, DataSegmentValues newValues) {
        // A child is accepted only when its definition equals one of this definition's
        // subsegments; anything else, null included, is dropped without notice. The reference name
        // itself is not checked.
        if (newValues != null
                && segmentDefinition.getSubSegments().contains(newValues.getSegmentDefinition())) {
        	
             List<DataSegmentValues> valuesList = segmentValues.get(referenceName);
             if (valuesList == null) {
                 valuesList = new ArrayList<DataSegmentValues>();
                 segmentValues.put(referenceName, valuesList);
             }
             valuesList.add(newValues);
        }
    }
    
    public DataSegmentValues addSegmentValues(String referenceName) {
        DataSegment subsegDef = getSegmentDefinition().getSubSegment(referenceName);
        // Returns null when no child is defined under that name. Otherwise the new record starts
        // with default values and is already attached, ready for the caller to fill.
        if (subsegDef == null) {
            return null;
        }
        DataSegmentValues subValues = new DataSegmentValues(subsegDef);
        addSegmentValues(referenceName, subValues);
        return subValues;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        toString(builder, "");
        return builder.toString();
    }
    
    private void toString(StringBuilder builder, String prefix) {
        builder.append(prefix).append("Segment: ").append(segmentDefinition.getName()).append("\n");
        // The prefix doubles instead of growing by a fixed step: empty becomes two spaces, then
        // four, then eight.
        prefix = prefix.length() > 0 ? prefix + prefix : "  ";
        int i = 0;
        for (AttributeValue value : values) {
            builder.append(prefix).append(segmentDefinition.getAttributes().get(i++).getName()).append(" = ").append(value)
                    .append("\n");
        }
        // Child records print in HashMap key order, which need not match the definition's order.
        for (String subSegmentValues : segmentValues.keySet()) {
           for(DataSegmentValues values : segmentValues.get(subSegmentValues)) {
               values.toString(builder, prefix);
           }
        }
    }

    public DataSegment getSegmentDefinition() {
        return segmentDefinition;
    }
    
    public List<DataSegmentValues> getSegmentValues(String referenceName) {
        return segmentValues.get(referenceName);
    }
    
    @Override
    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException,
            ClassNotFoundException {
        for (AttributeValue<?> value : getValues()) {
            value.read(dr, timeout);
        }

        // Each child segment slot starts with its record count. Records are built from the
        // matching definition, so their attribute count fits the stream.
        for (int i = 0; i < getSegmentDefinition().getSubSegments().size(); i++) {
            int count = dr.readInt(timeout);
            DataSegmentValues record;
            for (int j = 0; j < count; j++) {
                record = new DataSegmentValues(getSegmentDefinition().getSubSegments().get(i));
                record.read(dr, timeout);
                // Always accepted here, because the record's definition comes from this
                // definition's own subsegments.
                addSegmentValues(getSegmentDefinition().getReferenceNameByIndex(i), record);
            }
        }
    }

    @Override
    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException {
        for (AttributeValue<?> value : getValues()) {
            value.write(sr, timeout);
        }

        DataSegment definition = getSegmentDefinition();
        for (int i = 0; i < definition.getSubSegments().size(); i++) {

            List<DataSegmentValues> segment = getSegmentValues(definition.getReferenceNameByIndex(i));
            // Writing zero keeps the stream aligned with read, which expects a count for every
            // child segment of the definition.
            if (segment == null) {
                sr.write(0, timeout);
            } else {
                sr.write(segment.size(), timeout);
                for (DataSegmentValues subSegValues : segment) {
                    subSegValues.write(sr, timeout);
                }
            }
        }
    }
}
