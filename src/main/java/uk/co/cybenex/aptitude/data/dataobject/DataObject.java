/*
 * Describes a data object as a project element of type DATA_OBJECT. It holds a name, a project
 * name and the root of its segment definition graph, with a data format id and a structure id
 * supplied later through setters. Identity rests only on the data format id and the structure id.
 */
package uk.co.cybenex.aptitude.data.dataobject;

import java.io.Serializable;

import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataFormatId;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

public class DataObject extends AptitudeProjectElement implements Serializable {
    private static final long serialVersionUID = 3060874781417607043L;

    private String name;
    private String projectName;
    private DataFormatId dataFormatId;
    private String structureId;
    private DataSegment rootSegment;

    public DataObject() {
        super(AptitudeProjectElementType.DATA_OBJECT);
    }
    
    /**
     * Chained from the three-argument constructor, so every constructor path runs the no-argument
     * one that sets the element type.
     */
    public DataObject(DataSegment rootSegment) {
        this();
        this.rootSegment = rootSegment;
    }

    public DataObject(String name, String projectName, DataSegment rootSegment) {
        this(rootSegment);
        this.name = name;
        this.projectName = projectName;
    }

    public String getName() {
        return name;
    }
    
    public String getProjectName() {
        return projectName;
    }

    public DataSegment getRootSegment() {
        return rootSegment;
    }

    public void setRootSegment(DataSegment rootSegment) {
        this.rootSegment = rootSegment;
    }

    public DataFormatId getDataFormatId() {
        return dataFormatId;
    }

    public void setDataFormatId(DataFormatId dataFormatId) {
        this.dataFormatId = dataFormatId;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }
    
    @Override
    public String toString() {
        // A null root segment prints as the text null after the project::name line; otherwise the
        // segment's printed tree follows.
        return projectName + "::" + name + "\n" + (rootSegment == null ? null : rootSegment);
    }
    
    @Override
    public int hashCode() {
        // Both dataFormatId and getStructureId() are dereferenced directly here and in equals, so
        // both must be set first. Name, project name and root segment play no part in hashing or
        // equality.
        return dataFormatId.hashCode() * getStructureId().hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataObject) {
            DataObject second = (DataObject)obj;
            return dataFormatId.equals(second.dataFormatId) && getStructureId().equals(second.getStructureId());
        }
        return false;
    }
}
