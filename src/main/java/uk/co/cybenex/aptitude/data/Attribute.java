package uk.co.cybenex.aptitude.data;

import java.io.Serializable;

/**
 * This class represents an attribute in a table or column.
 *
 */
public class Attribute implements Serializable {
    /** Class version */
    private static final long serialVersionUID = 7089561017884278L;

    /**
     * This is a special flag (-32768) that can be used to express a special
     * value.
     */
    public static short NULL_FLAG = (short) ((Short.MAX_VALUE + 1) | 0x8000);

    /** Name of this attribute */
    private String name;

    /** Indicates if this attribute must be set for inserts and updates */
    private boolean mandatory;

    /** The datatype of this attribute */
    private AttributeType type;

    /**
     * The default value for this attribute. Is of the class representing the
     * datatype of this class.
     */
    private AttributeValue defaultValue;

    /**
     * A string describing this attribute
     */
    private String description;

    /**
     * Creates an immutable attribute object to be used in tables definitions.
     * The default value is optional.
     *
     *
     * @param name
     *            The name of this attribute
     * @param mandatory
     *            Indicates if this parameter must be set when inserting too
     * @param type
     *            The datatype of this parameter
     * @param defaultValue
     *            The default value. The class used to represent the default
     *            value is the one representing the datatype of this attribute.
     *            Can be null if no default value is set.
     * @param description
     *            Any arbitrary string describing this attributes (optional -
     *            can be null)
     */
    public Attribute(String name, boolean mandatory,
                     AttributeType type, AttributeValue defaultValue, String description) {
        // References are stored as given, with no null checks; no setters exist, so they are fixed
        // after construction.
        this.name = name;
        this.mandatory = mandatory;
        this.type = type;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    /**
     * Creates an immutable attribute object to be used in tables definitions.
     * The default value is optional. Please see
     * {@link uk.co.cybenex.aptitude.data.Attribute#Attribute(String, boolean, AttributeType, AttributeValue, String)}
     * for more info.
     *
     * @param name Name of the attribute.
     * @param mandatory Indicates if this parameter must be set when inserting too.
     * @param type The datatype of this parameter.
     * @param defaultValue The default value (may be null).
     */
    public Attribute(String name, boolean mandatory,
                     AttributeType type, AttributeValue defaultValue) {
        this(name, mandatory, type, defaultValue, null);
    }


    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public AttributeType getType() {
        return type;
    }

    /**
     * Returns the stored instance itself. AttributeValue is mutable through setValue, so changes
     * made through it alter this attribute's default.
     */
    public AttributeValue getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // A null default or description prints as "null", e.g. "id:NUMERIC; (def = null)". Type
        // prints as the enum constant name.
        return name + ":" + type + "; (def = " + defaultValue + ")";
    }

}
