/*
 * Keeps a list of DataObject format definitions, derives a cached structure id from them, and
 * turns binary data messages into DataObjectMessage values checked against those definitions.
 * getStructureId hashes the concatenated structure ids of the formats and caches the hex result
 * until add marks it stale. getDataMessage reads an AptitudeDataMessage, finds its format through
 * getDataObject by project and data object name, then reads the record data with that format.
 */
package uk.co.cybenex.aptitude.bus;

import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.protocol.BinaryStorage;
import uk.co.cybenex.aptitude.bus.protocol.dataobject.AptitudeDataMessage;
import uk.co.cybenex.aptitude.bus.protocol.dataobject.DataMessageType;
import uk.co.cybenex.aptitude.data.dataobject.DataObject;
import uk.co.cybenex.aptitude.data.dataobject.DataObjectMessage;
import uk.co.cybenex.aptitude.data.dataobject.DataSegmentValues;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataFormatId;
import uk.co.cybenex.aptitude.data.dataobject.dataformatid.DataObjectTurtleStep;
import uk.co.cybenex.aptitude.exceptions.DataObjectInvalidException;

public class DataFormatRegistry implements Serializable {

    private static final long serialVersionUID = -2517300076974383473L;
    private List<DataObject> dataFormats = new ArrayList<DataObject>();
    private String id;
    /**
     * False means id must be recomputed; both constructors and add leave it false, so the first
     * getStructureId call always hashes.
     */
    private boolean upToDate = false;

    public DataFormatRegistry(List<DataObject> dataFormats) {
        this();
        this.dataFormats.addAll(dataFormats);
    }

    public DataFormatRegistry() {
        this.upToDate = false;
    }

    public void add(DataObject dataObject) {
        dataFormats.add(dataObject);
        upToDate = false;
    }

    public String getStructureId() {        
        if (!upToDate) {
            // Ids are concatenated in list order, so the same formats added in another order give
            // a different hash.
            StringBuilder builder = new StringBuilder();
            for (DataObject format : dataFormats) {
                builder.append(format.getStructureId());
            }
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] bytes = md.digest(builder.toString().getBytes());
                id = toHexString(bytes);
            } catch (NoSuchAlgorithmException e) {
                // If SHA1 is unavailable the id becomes a random long in decimal, so two
                // registries holding the same formats then get different ids; it stays cached
                // until the next add.
                id = "" + new Random().nextLong();
            }
            upToDate = true;
        }
        return id;
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(toHexString(b));
        }
        return builder.toString();
    }

    private static String toHexString(byte b) {
        // Masking with 0xFF turns the signed byte into 0..255; byte -1 gives "ff" and byte 10
        // gives "a", padded here to "0a", so each byte yields two hex digits.
        String str = Integer.toHexString(b & 0xFF);
        return (str.length() != 2) ? "0" + str : str;
    }

    public DataObject getDataObject(DataFormatId formatId) throws DataObjectInvalidException {

        DataObjectTurtleStep expected = formatId.getRootStep();

        if (expected == null) {
            throw new DataObjectInvalidException("Server's description of Data Object format is incomplete!");
        }

        // Definitions are checked in list order: the first whose root step matches both names
        // decides the outcome, returned if formatId.Verify accepts it and an exception otherwise,
        // and a definition with a null root step met before any match stops the search with an
        // exception.
        for (DataObject def : dataFormats) {
            DataObjectTurtleStep rootStep = def.getDataFormatId().getRootStep();
            if (rootStep != null) {
                if (rootStep.getDataObjectName().equals(expected.getDataObjectName()) && rootStep.getProjectName().equals(expected.getProjectName())) {
                    if (formatId.Verify(def)) {
                        return def;
                    } else {
                        throw new DataObjectInvalidException("Data Object (" + def.getProjectName() + "\\" + def.getName() + ") format does not match Server's definition.");
                    }
                }
            } else {
                throw new DataObjectInvalidException("Data Object format definition is incomplete.");
            }
        }
        throw new DataObjectInvalidException("Could not locate requested Data Object (" + expected.getProjectName() + "\\" + 
                                                 expected.getDataObjectName() + "). Refresh your web application.");
    }

    /**
     * A null storage yields null, not an exception; reads below pass a null timeout.
     */
    public DataObjectMessage getDataMessage(BinaryStorage storage) throws DataObjectInvalidException {
        if (storage == null) {
            return null;
        }
        AptitudeDataMessage message = new AptitudeDataMessage();

        try {
            message.read(storage.getDeserializer(), null);

            DataObject format = getDataObject(message.getDataFormatId());
            DataObjectMessage msg = null;
            if (message.getMessageType() == DataMessageType.PLAIN_MESSAGE) {
                int count = message.getStorage().getDeserializer().readInt(null);
                // Each of the count records is read into a fresh DataObjectMessage that replaces
                // msg, so the last record read is the one returned; a count of zero or a non-plain
                // message type leaves msg null and leads to the exception below.
                for (int i = 0; i < count; i++) {
                    msg = new DataObjectMessage(format, new ArrayList<DataSegmentValues>());
                    msg.readData(message.getStorage().getDeserializer(), null);
                }
            }
            if (msg == null) {
                throw new DataObjectInvalidException("No Data found in Data Object message");
            } else {
                return msg;
            }

        } catch (TimeoutException e) {
            // Each checked read failure is rethrown as DataObjectInvalidException with a fixed
            // text, without attaching the original exception.
            throw new DataObjectInvalidException("Could not parse Data Object (timeout).");

        } catch (IOException e) {
            throw new DataObjectInvalidException("Data Object message seems to be based on different definition than the one provied by server.");

        } catch (ClassNotFoundException e) {
            throw new DataObjectInvalidException("Internal error. Contact Aptitude Software support team.");
        }

    }
}
