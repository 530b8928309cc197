package uk.co.cybenex.aptitude.data;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;

/**
 * Represents the value of an attribute. The java class representing the
 * datatype is associated to the enumerator value for the datatype itself.
 * Classes extending this class has to be regarded to as cells content of a
 * relational table.
 *
 * @param <T>
 *            Type of value managed by this class.
 */
public abstract class AttributeValue<T> implements IMessage, Serializable {
    /**
     * Class version
     *
     */
    private static final long serialVersionUID = -6935431542508059261L;

    /** The datatype of this attribute value */
    private AttributeType type;

    /**
     * The type is fixed per subclass; read compares incoming mnemonics against it.
     */
    protected AttributeValue(AttributeType type) {
        this.type = type;
    }

    /**
     * Retrieve the type of the value.
     *
     * @return AttributeType of this object
     */
    public AttributeType getType() {
        return type;
    }

    /**
     * Returns the value of this attribute as a string.
     *
     * @return String representation of this attribute value
     */
    public abstract String getValueAsString();

    /**
     * Sets the value of this object skipping type-safety, by converting a
     * String representation of the expected value type.
     *
     * @param strValue
     *            String value matching the expected type (if this is not the
     *            case, then null value is assigned).
     */
    public void setValueFromString(String strValue) {
        // An unconvertible string makes the converter return null, so the previous value is
        // replaced by null.
        T value = convertFromStringValue(strValue);
        setValue(value);
    }

    /**
     * Utility method to convert a string input value into the expected data
     * type.
     *
     * @param strValue
     *            String value to convert to this data type
     * @return Extended data type given this string value as input. If not
     *         convertible, return <code>null</code>
     */
    public abstract T convertFromStringValue(String strValue);

    /**
     * Checks if this value is null.
     *
     * @return True if this attribute value is null, false otherwise
     */
    public abstract boolean isNull();

    /**
     * Sets the value to null.
     */
    public abstract void setNull();

    /**
     * Gets the value of this attribute.
     *
     * @return Value of this attribute
     */
    public abstract T getValue();

    /**
     * Sets the value of this attribute.
     *
     * @param value
     *            Value to set. Can also be <code>null</code>.
     */
    public abstract void setValue(T value);

    /**
     * Returns a copy of this attribute value.
     *
     * @return Copy of this attribute
     */
    @Override
    public abstract AttributeValue<T> clone();

    /**
     * Factory method for attribute: creates an attribute value of the given
     * type. The value is set as null. If type is not recognized, a null object
     * is returned
     *
     * @param type
     *            Attribute type
     * @return A new attribute value set to null (null if the type is
     *         unrecognized)
     */
    public static AttributeValue<?> createValue(AttributeType type) {
        // UNDEFINED also returns null, through the default branch.
        if (type == null)
            return null;

        switch (type) {
            case BINARY:
                return new BinaryAttributeValue(null);

            case NUMERIC:
                return new NumericAttributeValue(null);

            case STRING:
                return new StringAttributeValue(null);

            case DATETIME:
                return new DateTimeAttributeValue(null);

            default:
                return null;
        }
    }

    /**
     * Factory method for attribute: creates an attribute value of the
     * corresponding class, depending on the underlying java value type.
     *
     * @param value
     *            Source value
     * @return AttributeValue object matching this value
     * @throws IllegalArgumentException
     *             If the requested source value object has no matching
     *             AttributeValue class
     */
    public static AttributeValue<?> fromValue(Object value) {
        // Only these exact Java types map to a value; e.g. an Integer must first become a
        // BigDecimal. A null argument fails every instanceof test and is rejected with "... null".
        if (value instanceof byte[])
            return new BinaryAttributeValue((byte[]) value);
        else if (value instanceof BigDecimal)
            return new NumericAttributeValue((BigDecimal) value);
        else if (value instanceof String)
            return new StringAttributeValue((String) value);
        else if (value instanceof Date)
            return new DateTimeAttributeValue((Date) value);
        else
            throw new IllegalArgumentException(
                    "Cannot convert to attribute value: " + value);
    }

    /**
     * Writes this attribute-value to a stream: type mnemonic, null flag and,
     * if not null, the value.
     *
     * @param sr
     *            Serializer
     * @param timeout
     *            Timeout
     */
    @Override
    public void write(ISerializer sr, Date timeout) throws TimeoutException,
            IOException {
        // Wire layout: short type mnemonic, boolean null flag, then the value only when not null.
        // read consumes the same order.
        sr.writeShort(getType().getMnemonic(), timeout);

        // Null flag
        boolean isNull = isNull();
        sr.write(isNull, timeout);

        if (!isNull) {
            // Value
            writeValue(sr, timeout);
        }
    }

    /**
     * Reads the attribute-value from the stream
     *
     * @param dr
     *            De-serializer
     * @param timeout
     *            Timeout
     * @throws TimeoutException
     *             The operation has timed-out
     * @throws IOException
     *             A networking error has occurred, or the received type does
     *             not match
     * @throws ClassNotFoundException
     *             Class not found
     */
    @Override
    public void read(IDeserializer dr, Date timeout) throws TimeoutException,
            IOException, ClassNotFoundException {
        // An expected attribute
        AttributeType received = AttributeType.getFromMnemonic(dr
                .readShort(timeout));
        // A mismatch aborts right after the mnemonic, before the null flag or value is consumed.
        // An unknown code arrives as UNDEFINED, shown as "Undefined".
        if (getType() != received)
            throw new IOException("Fatal error, expected value of type '"
                    + getType().prettyString() + "', but received '"
                    + received.prettyString() + "' aborting.");

        // Null
        boolean isNull = dr.readBool(timeout);
        // A null value has no payload on the wire, so nothing more is read.
        if (isNull)
            setNull();
        else
            // Simple read of value
            readValue(dr, timeout);
    }

    /**
     * Writes the content of this object only, without type information.
     *
     * @param sr
     *            Serializer
     * @param timeout
     *            Timeout
     */
    protected abstract void writeValue(ISerializer sr, Date timeout)
            throws TimeoutException, IOException;

    /**
     * Reads the value from the stream.
     *
     * @param dr
     *            De-serializer
     * @param timeout
     *            Timeout
     * @throws TimeoutException
     *             The operation has timed-out
     * @throws IOException
     *             A networking error has occurred
     */
    protected abstract void readValue(IDeserializer dr, Date timeout)
            throws TimeoutException, IOException;

    @Override
    public String toString() {
        // Concatenation turns a null string into "null", so toString never returns null.
        return "" + getValueAsString();
    }

    @Override
    public int hashCode() {
        // Hashes only the type. Subclasses such as DateTimeAttributeValue combine this with their
        // value.
        return getType().hashCode();
    }

}
