/*
 * Writes a DataObjectMessage as a self-describing stream, its format definition followed by its
 * record tree, and reads that stream back into a DataObjectMessage. serialize and deserialize
 * mirror each other: every field a serialize helper writes is read in the same order by the
 * matching deserialize helper, so a change on one side must be matched on the other. Definitions
 * travel as a flat list of segments with references, built by DataObjectFlatRepresentation and
 * rebuilt into a hierarchy by ExecutionDataObjectFactory. Values are written recursively,
 * attributes first, then sub-segments, and every read and write takes the same timeout Date.
 */
package uk.co.cybenex.aptitude.bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.data.Attribute;
import uk.co.cybenex.aptitude.data.AttributeType;
import uk.co.cybenex.aptitude.data.AttributeValue;
import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectFlatRepresentation;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegment;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentReference;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentWithReferences;
import uk.co.cybenex.aptitude.exceptions.DataObjectFormatException;
import uk.co.cybenex.aptitude.exceptions.DataObjectInvalidException;
import uk.co.cybenex.aptitude.exceptions.MissingObjectReferenceException;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.xml.ExecutionDataObjectFactory;

public class DataObjectSerializer 
{
    /**
     * The definition goes first because deserialize needs it to know which attribute types and
     * sub-segments to read for the values.
     */
    public static void serialize(DataObjectMessage dataObject, ISerializer serializer, Date timeout) throws TimeoutException, IOException
    {
        // Serialize format definition
        serializeDefinition(dataObject.getDataFormat(), serializer, timeout);
        
        // Serialize Root
        serializeValues(dataObject.getRoot(), serializer, timeout);
    }
    
    /**
     * Emits the number of root records, then each as a 1 marker plus its tree; for two roots the
     * stream starts 2, 1, first tree, 1, second tree.
     */
    private static void serializeValues(List<DataSegmentValues> values, ISerializer serializer, Date timeout) throws TimeoutException, IOException
    {
        // Serialize records count
        serializer.write(values.size(), timeout);
        
        for (DataSegmentValues value: values)
        {
            // Each message holds exactly one root record, as deserialize reads it.
            serializer.write(1, timeout);
            serializeValues(value, serializer, timeout);
        }        
    }
    
    /**
     * Writes this record's attribute values in getValues order, then for each sub-segment index a
     * record count followed by those records, depth first. For example, a record with attributes a
     * and b and one sub-segment holding two childless records gives a, b, 2, then the first
     * child's values, then the second's.
     */
    private static void serializeValues(DataSegmentValues values, ISerializer serializer, Date timeout) throws TimeoutException, IOException
    {
        for (AttributeValue value : values.getValues()) {
            value.write(serializer, timeout);
        }        
        
        for (int i=0; i<values.getSegmentDefinition().getSubSegments().size(); i++)
        {                   
            // Sub-segments are looked up by the reference name at the same index deserializeValues
            // uses when storing them, so the index-to-name mapping must agree on both sides.
            List<DataSegmentValues> segValues = values.getSegmentValues(values.getSegmentDefinition().getReferenceNameByIndex(i));
            
            if (segValues == null)
            {
                // An absent list is sent as a zero count, which reads back as no records for that
                // sub-segment.
                serializer.write(0, timeout);
            }
            else 
            {
                // Sub-segment count
                serializer.write(segValues.size(), timeout); 
                for (DataSegmentValues segValue: segValues)
                {
                    serializeValues(segValue, serializer, timeout);      
                }
            }            
        }               
    }
    
    private static void serializeDefinition(DataObject dataObject, ISerializer serializer, Date timeout ) throws TimeoutException, IOException
    {
        // DataObject name
        serializer.write(dataObject.getName(), timeout);
        
        // DataObject project name
        serializer.write(dataObject.getProjectName(), timeout);
        
        // This signed 0 and the false after it are the only values deserializeDefinition accepts;
        // anything else makes it throw DataObjectInvalidException.
        serializer.writeSigned(0, timeout);
        
        serializer.write(false, timeout);
        
        // Component name, same as the DataObject name
        serializer.write(dataObject.getName(), timeout);
        
        // Flattening sends the hierarchy as a list of segments plus references carrying a name and
        // segment index, which deserializeDefinition rebuilds with
        // ExecutionDataObjectFactory.createHierarchy.
        DataObjectFlatRepresentation flat = new DataObjectFlatRepresentation(dataObject);
        
        // Serialize segments
        serializeSegments(flat.getSegments(), dataObject, serializer, timeout);    
        
        // Serialize root segment reference
        serializeSegmentReference(serializer, timeout, flat.getRootReference());
        
        serializer.write(false, timeout);
    }
    
    private static void serializeSegments(List<DataSegmentWithReferences> segments, DataObject dataObject, ISerializer serializer, Date timeout) throws TimeoutException, IOException
    {        
        // Serialize Segment Count
        serializer.write(segments.size(), timeout);
        
        for (DataSegmentWithReferences current: segments)
        {
            DataSegment segment = current.getSegment();
            // Only the first segment in the flat list is treated as root and written as not
            // abstract; indexOf compares with equals and scans the list for every segment.
            boolean isRoot = (segments.indexOf(current) == 0);
            
            // Serialize segment definition
            serializeDataSegment(serializer, timeout, segment, isRoot);
            
            // References count
            serializer.write(current.getReferences().size(), timeout);
            
            for (DataSegmentReference reference: current.getReferences())
            {
                serializeSegmentReference(serializer, timeout, reference);
            }
        }
    }

    private static void serializeSegmentReference(ISerializer serializer, Date timeout, DataSegmentReference reference) throws TimeoutException, IOException
    {
        serializer.write(reference.getReferenceName(), timeout);
        serializer.write(reference.getSegmentIndex(), timeout);
        // These two zeros and the false are fixed values that deserializeSegmentReference reads
        // and discards.
        serializer.write(0, timeout);
        serializer.write(0, timeout);
        serializer.write(false, timeout);
    }
    
    private static void serializeDataSegment(ISerializer serializer, Date timeout, DataSegment segment, boolean isRoot) throws TimeoutException, IOException
    {
        serializer.write(segment.getName(), timeout);
        
        // Is defined, always true
        serializer.write(true, timeout);
        serializer.write(!isRoot, timeout);   // IsAbstract
        // deserializeDefinition reads this flag but does not use it.
        serializer.write(segment.hasAttributesWithDefaultValues(), timeout);

        serializer.write(segment.getAttributes().size(), timeout);

        for(Attribute attribute: segment.getAttributes()) 
        {
            // write attribute's name
            serializer.write(attribute.getName(), timeout);
            
            // write type
            serializer.writeShort((short)attribute.getType().ordinal(), timeout);
            
            serializer.write(attribute.isMandatory(), timeout);
            
            AttributeValue defValue = attribute.getDefaultValue();
            // A presence flag precedes the default, so the reader knows whether a value of the
            // attribute's type follows.
            serializer.write(defValue != null, timeout);
            
            if (defValue != null)
            {
                defValue.write(serializer, timeout);
            }
        }
    }
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Each root record must be preceded by a 1 marker or DataObjectFormatException is thrown; a
     * root count of zero still yields a message with one empty root record.
     */
    public static DataObjectMessage deserialize(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, DataObjectInvalidException, DataObjectFormatException, ClassNotFoundException, MissingObjectReferenceException
    {
        DataObject dataObject = deserializeDefinition(deserializer, timeout);
        
        List<DataSegmentValues> rootInstance = new ArrayList();        
        
        int messagesCount = deserializer.readInt(timeout);
        
        for (int i=0; i<messagesCount; i++) 
        {
            DataSegmentValues values = new DataSegmentValues(dataObject.getRootSegment());
            
            int rootRecordCount = deserializer.readInt(timeout);
            if (rootRecordCount != 1)
            {
                throw new DataObjectFormatException();
            }
            
            deserializeValues(dataObject, values, deserializer, timeout);
            rootInstance.add(values);
        }

        if (messagesCount == 0)
        {
            rootInstance.add(new DataSegmentValues(dataObject.getRootSegment()));
        }
        
        return new DataObjectMessage(dataObject, rootInstance);
    }
    
    /**
     * Fills the attribute values that values already holds, in getValues order, then for each
     * sub-segment in getSubSegments order reads a record count and that many child records, each
     * added under its reference name and then read recursively.
     */
    private static void deserializeValues(DataObject dataObject, DataSegmentValues values, IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        for (AttributeValue value: values.getValues())
        {
            value.read(deserializer, timeout);
        }        
        
        int subSegCount = 0;
        for (DataSegment segment: values.getSegmentDefinition().getSubSegments())
        {
            String segRefName = values.getSegmentDefinition().getReferenceNameByIndex(subSegCount++);
            int recordsCount = deserializer.readInt(timeout);
            
            for (int i=0; i<recordsCount; i++)
            {
                DataSegmentValues segValues = new DataSegmentValues(segment);
                values.addSegmentValues(segRefName, segValues);
                deserializeValues(dataObject, segValues, deserializer, timeout);                
            }
        }        
    }
    
    private static DataObject deserializeDefinition(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, DataObjectInvalidException, DataObjectFormatException, ClassNotFoundException, MissingObjectReferenceException
    {
        String name = deserializer.readString(timeout);
        String projectName = deserializer.readString(timeout);
        
        // These checks accept only streams shaped like serializeDefinition output: a signed 0, a
        // false details flag and a component name equal to the data object name.
        if (deserializer.readIntSigned(timeout) != 0)
        {
            throw new DataObjectInvalidException();
        }
        
        boolean hasDetails = deserializer.readBool(timeout);
        if (hasDetails)
        {
            throw new DataObjectInvalidException();
        }
        
        String componentName = deserializer.readString(timeout);
        if (!componentName.equals(name))
        {
            throw new DataObjectInvalidException();
        }
        
        int segmentsCount = deserializer.readInt(timeout);
        
        List<DataSegmentWithReferences> segments = new ArrayList<DataSegmentWithReferences>();
        
        DataSegment rootSegment = null;
        
        for(int i=0; i<segmentsCount; i++)
        {
            String segName = deserializer.readString(timeout);
            
            boolean isDefined = deserializer.readBool(timeout);
            if (!isDefined)
            {
                throw new DataObjectFormatException();
            }
            
            // The flag on the wire is IsAbstract, so a segment that is not abstract is taken as
            // root.
            boolean isRoot = !deserializer.readBool(timeout);
            // Has attributes with default values, not used
            deserializer.readBool(timeout);
            
            int count = deserializer.readInt(timeout);
            
            DataSegment segment = new DataSegment(segName, projectName, name);
            
            for (int attrIndex=0; attrIndex < count; attrIndex++)
            {
                segment.getAttributes().add(deserializeAttribute(deserializer, timeout));
            }
            
            if (isRoot)
            {
                rootSegment = segment;
            }
            
            int refCount = deserializer.readInt(timeout);
            
            List<DataSegmentReference> referenceList = new ArrayList<DataSegmentReference>();
            
            for (int refIndex=0; refIndex < refCount; refIndex++)
            {
                referenceList.add(deserializeSegmentReference(deserializer, timeout));                
            }
            
            segments.add(new DataSegmentWithReferences(segment, referenceList));                        
        }
        
        // Deserialize root reference
        DataSegmentReference rootReference = deserializeSegmentReference(deserializer, timeout);
        
        // createHierarchy builds the segment tree from the flat list and the root reference, and
        // its result replaces any root picked from the abstract flag above.
        rootSegment = ExecutionDataObjectFactory.createHierarchy(segments, rootReference);
        
        // Reads the trailing flag serializeDefinition writes as false; its value is ignored.
        deserializer.readBool(timeout);
        
        return new DataObject(name, projectName, rootSegment);
    }
        
    private static DataSegmentReference deserializeSegmentReference(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException
    {
        DataSegmentReference reference = new DataSegmentReference();
        
        reference.setReferenceName(deserializer.readString(timeout));
        reference.setSegmentIndex(deserializer.readInt(timeout));
        deserializer.readInt(timeout);
        deserializer.readInt(timeout);
        deserializer.readBool(timeout);
        
        return reference;
    }
    
    private static Attribute deserializeAttribute(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        String attributeName = deserializer.readString(timeout);
        // An index outside 0..values().length-1 fails with an IOException naming it; if
        // AttributeType had five constants, index 5 would be rejected.
        AttributeType type = AttributeType.UNDEFINED;
        int typeIndex = deserializer.readShort(timeout);
        AttributeType[] types = AttributeType.values();
        if (typeIndex < 0 || typeIndex >= types.length)
        {
            throw new IOException("Unknown attribute type: " + typeIndex);
        }
        type = types[typeIndex];
        boolean isMandatory = deserializer.readBool(timeout);
        boolean hasDefault = deserializer.readBool(timeout);
        
        AttributeValue defaultValue = null;
        
        if (hasDefault)
        {
            // createValue builds an empty value for the type just read, which then reads itself
            // from the stream, mirroring defValue.write in serializeDataSegment.
            defaultValue = AttributeValue.createValue(type);
            defaultValue.read(deserializer, timeout);
        }
        
        return new Attribute(attributeName, isMandatory, type, defaultValue);
    }
}
