/*
 * Carries the records of one data object message as a list of root segment records tied to a
 * DataObject definition. readData and writeData share one layout: a record count followed by each
 * record in turn. Each record recursively serializes its own attributes and children.
 * createRootSegment gives callers a single root record to fill when building a message by hand.
 */
package uk.co.cybenex.aptitude.data.dataobject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class DataObjectMessage implements Serializable {
    private static final long serialVersionUID = -1905221737587511955L;
    
    private DataObject dataFormat;
    private List<DataSegmentValues> root;
    
    /**
     * Shares the data format but copies each root record through the DataSegmentValues copy
     * constructor, so editing the copy's records leaves the original's untouched.
     */
    public DataObjectMessage(DataObjectMessage original) {
        this.dataFormat = original.dataFormat;
        root = new ArrayList<>();
        for(DataSegmentValues values : original.root) {
            root.add(new DataSegmentValues(values));
        }
    }
    
    public DataObjectMessage(DataObject dataFormat, List<DataSegmentValues> root) {
        this.dataFormat = dataFormat;
        this.root = root;
    }
    
    public DataObjectMessage(DataObject dataFormat) {
        this(dataFormat, new ArrayList<>());
    }

    public DataObject getDataFormat() {
        return dataFormat;
    }
    
    public List<DataSegmentValues> getRoot() {
    	return root;
    }

    public void readData(IDeserializer dr, Date timeout) throws TimeoutException, IOException,
            ClassNotFoundException {
        // Expects the layout writeData produces. dataFormat must already be set, because each
        // record is built from its root segment definition, with defaults, before its data is read
        // over it.
        int count = dr.readInt(timeout);
        root = new ArrayList<>();
        DataSegmentValues record;
        for (int i = 0; i < count; i++) {
            record = new DataSegmentValues(dataFormat.getRootSegment());
            record.read(dr, timeout);
            root.add(record);
        }
    }

    public void writeData(ISerializer sr, Date timeout) throws TimeoutException, IOException {
        if (root == null) {
            // A null list is written as a count of zero, so reading it back yields an empty list
            // rather than null.
            sr.write(0, timeout);
        } else {
            sr.write(root.size(), timeout);
            for (DataSegmentValues record : root) {
                record.write(sr, timeout);
            }
        }
    }

    /**
     * Repeated calls return the same first record; the list and that record are created only when
     * missing.
     */
    public DataSegmentValues createRootSegment() {
        if (root == null) {
            root = new ArrayList<DataSegmentValues>();
        }
        if (root.size() == 0) {
            root.add(new DataSegmentValues(dataFormat.getRootSegment()));
        }
        return root.get(0);
    }
}
