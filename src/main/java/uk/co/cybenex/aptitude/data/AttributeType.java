package uk.co.cybenex.aptitude.data;

/**
 * Enumeration of attribute datatypes, each identified by a mnemonic code.
 */
public enum AttributeType {
    /** Never used, for initialization only */
    UNDEFINED(0),

    /** Numeric datatype: direct mapping to java.math.BigDecimal */
    NUMERIC(1),

    /** String datatype: direct mapping to java.lang.String */
    STRING(2),

    /** Date-time datatype: mapping to java.util.Date */
    DATETIME(3),

    /** Binary datatype: mapping to byte[] */
    BINARY(4);

    /**
     * The mnemonic is the code AttributeValue.write puts on the wire, so changing a value breaks
     * reading existing streams.
     */
    private int mnemonic;

    AttributeType(int mnemonic) {
        this.mnemonic = mnemonic;
    }

    /**
     * Tries to parse a string into an AttributeType (case insensitive).
     * Returns null if this is not possible.
     *
     * @param strType
     *            String to parse
     * @return AttributeType equivalent (If the string is a valid
     *         AttributeType, null otherwise)
     */
    public static AttributeType getFromString(String strType) {
        for (AttributeType type : AttributeType.values()) {
            // Compares against the constant name, so "DateTime" gives DATETIME and "undefined"
            // gives UNDEFINED. A null argument throws NullPointerException.
            if (type.toString().toLowerCase().equals(strType.toLowerCase())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns the mnemonic code of this type.
     *
     * @return Mnemonic code of this type
     */
    public short getMnemonic() {
        // All codes are 0..4, so narrowing to short loses nothing.
        return (short) mnemonic;
    }

    /**
     * Maps a mnemonic code to the corresponding AttributeType
     *
     * @param mnemonic
     *            mnemonic code to resolve
     * @return Corresponding AttributeType or 'undefined' if unrecognized
     */
    public static AttributeType getFromMnemonic(int mnemonic) {
        for (AttributeType type : AttributeType.values()) {
            if (type.mnemonic == mnemonic) {
                return type;
            }
        }
        // Unknown codes map to UNDEFINED rather than null, so AttributeValue.read reports a type
        // mismatch instead of a NullPointerException.
        return UNDEFINED;
    }

    /**
     * Returns a 'type-safe' 'pretty' {@code String} representation of this
     * {@code AttributeType}.
     *
     * @return 'Type-safe', 'pretty' {@code String} representation of this
     *         {@code AttributeType}
     */
    public String prettyString() {
        // For example DATETIME becomes "Datetime".
        return this.toString().toUpperCase().substring(0, 1)
                + this.toString().toLowerCase().substring(1);
    }
}
