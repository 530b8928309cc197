/*
 * Holds one String, possibly null, as the value of a STRING attribute, with null meaning the
 * attribute itself is null. Text conversion is the identity in both directions. The serialization
 * hooks read and write the string through the given deserializer and serializer with the caller's
 * timeout. Two instances are equal when their strings are equal or both are null.
 */
package uk.co.cybenex.aptitude.data;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

/**
 * Represents attribute of STRING type.
 * @see AttributeType
 */
public class StringAttributeValue extends AttributeValue<String> {
    private static final long serialVersionUID = 2737705764012882302L;
    
    private String value;

    /**
     * Constructs value and sets it to the given string.
     */
    public StringAttributeValue(String value) {
        super(AttributeType.STRING);
        this.value = value;
    }

    /**
     * @see AttributeValue#getValueAsString()
     */
    @Override
    public String getValueAsString() {
        return value;
    }

    /**
     * @see AttributeValue#isNull()
     */
    @Override
    public boolean isNull() {
        return value == null;
    }

    /**
     * @see AttributeValue#convertFromStringValue(String)
     */
    @Override
    public String convertFromStringValue(String strValue) {
        // The stored form already is text, so no parsing is done and any input, null included,
        // comes back unchanged.
        return strValue;
    }

    /**
     * @see AttributeValue#getValue()
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * @see AttributeValue#setValue(Object)
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @see AttributeValue#setNull()
     */
    @Override
    public void setNull() {
        this.value = null;
    }

    /**
     * @see AttributeValue#clone()
     */
    @Override
    public AttributeValue<String> clone() {
        // Strings are immutable, so passing the same reference gives a copy that a later setValue
        // on either instance won't affect.
        return new StringAttributeValue(value);
    }

    /**
     * @see AttributeValue#readValue(IDeserializer, Date)
     */
    protected void readValue(IDeserializer dr, Date timeout) throws TimeoutException, IOException {
        // Overwrites whatever was held, including a value set in the constructor.
        value = dr.readString(timeout);
    }

    /**
     * @see AttributeValue#writeValue(ISerializer, Date)
     */
    protected void writeValue(ISerializer sr, Date timeout) throws TimeoutException, IOException {
        sr.write(value, timeout);
    }
    
    
    @Override
    public int hashCode() {
        // A null value contributes the constant 7, so two null instances hash alike, which matches
        // equals treating them as equal.
        return super.hashCode() ^ (value == null ? 7 : value.hashCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StringAttributeValue) {
            StringAttributeValue other = (StringAttributeValue)obj;
            // Only the strings are compared; state held by the parent class is not compared here.
            return value == null ? other.value == null : value.equals(other.value);
        }
        return false;
    }

}
