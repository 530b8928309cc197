/*
 * Holds a decimal cell value in one of three states: a BigDecimal rounded to 34 significant
 * digits, a NaN or infinity in specialValue, or null when both fields are null. The public setters
 * leave at most one field non-null, and isSpecial, isNull, equals and hashCode rely on that. After
 * the base class's type and null flag, writeValue sends a signed scale, a byte count and a packed
 * BCD digit buffer built by PackedBCDConverter; a zero count is followed by one flag byte instead,
 * and readValue mirrors both forms.
 */
package uk.co.cybenex.aptitude.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

/**
 * Represents a numeric generic value. It uses BigDecimal as internal
 * representation; since BigDecimal has no NaN or Infinity, these special
 * values are kept separately as a Double.
 */
public class NumericAttributeValue extends AttributeValue<BigDecimal> {
    /**
     * Class version
     *
     */
    private static final long serialVersionUID = -4265613599672213136L;

    private BigDecimal value;

    /**
     * Set only to NaN or an infinity through the setters here, and kept null while value holds a
     * number.
     */
    private Double specialValue;

    public NumericAttributeValue(BigDecimal value) {
        super(AttributeType.NUMERIC);
        // Rounds to getMathContext(), so a number with more than 34 significant digits is cut to
        // 34 with HALF_UP.
        this.value = value == null ? null : value.round(getMathContext());
        specialValue = null;
    }

    /**
     * Used by add and sub to build a NaN result.
     */
    private NumericAttributeValue(Double specialValue) {
        super(AttributeType.NUMERIC);
        this.value = null;
        this.specialValue = specialValue;
    }

    @Override
    public String getValueAsString() {
        // toPlainString avoids exponent notation, so 1E+3 is returned as "1000".
        if (specialValue != null)
            return specialValue.toString();
        else if (value != null)
            return value.toPlainString();
        else
            return null;
    }

    @Override
    public BigDecimal convertFromStringValue(String strValue) {
        try {
            // Unlike setValueFromString this never yields a special value; any failure, null input
            // included, returns null after a debug log.
            return new BigDecimal(strValue, getMathContext());
        } catch (Throwable t) {
            LogUtil.getLogger().debug("Could not parse Numeric value '" + strValue + "', returning null", t);
        }

        return null;
    }

    /**
     * BigDecimal rejects "NaN", "Infinity" and "-Infinity", so a failed parse is retried with
     * Double.valueOf and kept only if it is one of those.
     */
    @Override
    public void setValueFromString(String strValue) {
        try {
            // Cleared first so a successful parse leaves only value set.
            specialValue = null;
            value = new BigDecimal(strValue, getMathContext());
        } catch (RuntimeException e) {
            LogUtil.getLogger().debug(
                    "Could not parse Numeric value '" + strValue
                            + "', assigning, trying "
                            + "to assign to a special value", e);

            // Cleared so a failed parse does not keep the old number next to a new special value.
            value = null;
            try {
                specialValue = Double.valueOf(strValue);
                // A finite double that BigDecimal rejected, such as "1.5f", parses here but is
                // dropped and the value becomes null.
                if (!(specialValue.isInfinite() || specialValue.isNaN())) {
                    specialValue = null;
                    LogUtil.getLogger().warn(
                            "The value has been successfully parsed but "
                                    + "it has not been recognized as a special "
                                    + "value. Assigning null");
                }
            } catch (RuntimeException e2) {
                // Null value
                LogUtil.getLogger().fatal(
                        "Could not parse Numeric value '" + strValue
                                + "', it's not a special value. "
                                + "Assigning null", e);

                specialValue = null;
            }
        }
    }

    @Override
    public boolean isNull() {
        return value == null && specialValue == null;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }

    public boolean getValueAsBool() {
        // A special value, NaN included, counts as true; signum gives the same result for any
        // scale of zero.
        return isSpecial() || (!this.isNull() && value.signum() != 0);
    }

    @Override
    public void setValue(BigDecimal value) {
        this.value = value == null ? null : value.round(getMathContext());
        specialValue = null;
    }

    public void setNan() {
        value = null;
        specialValue = Double.NaN;
    }

    public void setPositiveInifity() {
        value = null;
        specialValue = Double.POSITIVE_INFINITY;
    }

    public void setNegativeInfinity() {
        value = null;
        specialValue = Double.NEGATIVE_INFINITY;
    }

    /**
     * Gets invoked to determine whether this value has a special value like NaN
     * or Infinity.
     *
     * @return true if this value holds a special value
     */
    public boolean isSpecial() {
        return specialValue != null && value == null;
    }

    public boolean isNegativeInfinity() {
        // Unboxes specialValue, so callers must check isSpecial first; writeValue does so.
        return Double.NEGATIVE_INFINITY == specialValue.doubleValue();
    }

    public boolean isPositiveInfinity() {
        return Double.POSITIVE_INFINITY == specialValue.doubleValue();
    }

    public boolean isNan() {
        return specialValue.isNaN();
    }

    /**
     * Gives a boolean value to this value: the comparison with zero uses
     * compareTo rather than equals, so that zeros of any scale count as false.
     *
     * @return false for a null or zero value, true otherwise
     */
    public boolean getValueAsBoolean() {
        return isSpecial() || (!this.isNull()
                && BigDecimal.ZERO.compareTo(value) != 0);
    }

    /**
     * Sets this value to one or zero depending on the given boolean.
     *
     * @param b
     */
    public void setValueAsBoolean(boolean b) {
        setValue(b ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    public static NumericAttributeValue add(NumericAttributeValue first,
                                            NumericAttributeValue second) {
        // A null operand also gives NaN rather than null.
        if (first.isSpecial() || second.isSpecial() || first.isNull()
                || second.isNull())
            // No sums for special values: that's a NaN!
            return new NumericAttributeValue(Double.NaN);
        else
            return new NumericAttributeValue(first.getValue().add(
                    second.getValue(), getMathContext()));
    }

    public static NumericAttributeValue sub(NumericAttributeValue first,
                                            NumericAttributeValue second) {
        if (first.isSpecial() || second.isSpecial() || first.isNull()
                || second.isNull())
            // No differences for special values: that's a NaN!
            return new NumericAttributeValue(Double.NaN);
        else
            return new NumericAttributeValue(first.getValue().subtract(
                    second.getValue(), getMathContext()));
    }

    /**
     * Gets a MathContext object with a precision of 34 digits and HALF_UP
     * rounding.
     *
     * @return the math context used for numeric values
     */
    public static MathContext getMathContext() {
        // A new MathContext is built on each call; every rounding and parse in this class uses it.
        return new MathContext(34, RoundingMode.HALF_UP);
    }

    @Override
    public void setNull() {
        this.value = null;
        this.specialValue = null;
    }

    @Override
    public AttributeValue<BigDecimal> clone() {
        // The public constructor clears specialValue, so it is copied afterwards.
        NumericAttributeValue newValue = new NumericAttributeValue(value);
        newValue.specialValue = specialValue;
        return newValue;
    }

    @Override
    protected void readValue(IDeserializer dr, Date timeout)
            throws TimeoutException, IOException {
        // Scale is signed to match writeSigned in writeValue; count and digits follow.
        int scale = dr.readIntSigned(timeout);
        int bufferSize = dr.readInt(timeout);

        // A zero count marks the special form: one flag byte follows instead of digits.
        if (bufferSize == 0) {
            // Possibly a special value
            byte bits = dr.readByte(timeout);

            // The byte is sign-extended when promoted, but masking with one flag still gives that
            // flag's positive value, so a byte of 0xC0 passes both the DECINF and DECNEG tests and
            // gives negative infinity.
            if ((bits & PackedBCDConverter.DECINF) > 0) {
                if ((bits & PackedBCDConverter.DECNEG) > 0)
                    this.setNegativeInfinity();
                else
                    this.setPositiveInifity();
            } else if ((bits & PackedBCDConverter.DECNAN) > 0
                    || (bits & PackedBCDConverter.DECSNAN) > 0)
                this.setNan();
            else
                setValue(null);
        } else {
            // A negative count comes from a malformed stream.
            if (bufferSize < 0)
                throw new IOException("Invalid numeric buffer size: "
                        + bufferSize);

            // Some real data to read: converting from packed BCD
            ByteArrayOutputStream received = new ByteArrayOutputStream(
                    Math.min(bufferSize, 64));

            for (int i = 0; i < bufferSize; i++)
                received.write(dr.readByte(timeout));

            byte[] bytes = received.toByteArray();
            int buffer[] = new int[bytes.length];
            // Bytes above 0x7F become negative ints, but fromPackedBCD masks each nibble, so only
            // the low 8 bits count.
            for (int i = 0; i < bytes.length; i++)
                buffer[i] = bytes[i];

            // Only preset precision will be used
            setValue(PackedBCDConverter.fromPackedBCD(buffer, scale,
                    getMathContext()));
        }
    }

    @Override
    protected void writeValue(ISerializer sr, Date timeout)
            throws TimeoutException, IOException {
        if (isSpecial()) {
            // Scale 0 and count 0 select the special branch in readValue, which then reads the
            // flag byte written next.
            sr.writeSigned(0, timeout);
            sr.write(0, timeout);
            if (isNegativeInfinity())
                sr.write((byte) (PackedBCDConverter.DECINF | PackedBCDConverter.DECNEG),
                        timeout);
            else if (isPositiveInfinity())
                sr.write((byte) PackedBCDConverter.DECINF, timeout);
            else
                sr.write((byte) PackedBCDConverter.DECNAN, timeout);
        } else {
            // A negative scale is raised to 0, so 1E+3 is sent as the digits 1000 with scale 0,
            // and the digits then carry the whole magnitude.
            BigDecimal normalizedValue = PackedBCDConverter
                    .normalizeScale(getValue());

            sr.writeSigned(normalizedValue.scale(), timeout);
            // Only preset precision will be used
            int[] buffer = PackedBCDConverter.toPackedBCD(normalizedValue,
                    getMathContext());

            // For 12.5 the scale is 1 and the buffer is two bytes, 0x12 and 0x5C, with the sign
            // nibble C in the last byte; -3 gives the single byte 0x3D.
            sr.write(buffer.length, timeout);
            for (int i = 0; i < buffer.length; i++)
                sr.write((byte) buffer[i], timeout);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Double.hashCode agrees with Double.equals, which treats two NaN values as equal.
        result = prime * result
                + ((specialValue == null) ? 0 : specialValue.hashCode());
        // Trailing zeros are stripped, so values that equals finds equal (1.5 and 1.50) hash alike.
        result = prime * result + ((value == null) ? 0 : value.stripTrailingZeros().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NumericAttributeValue other = (NumericAttributeValue) obj;
        // Double.equals makes NaN equal to NaN, so two NaN values compare equal here.
        if (specialValue == null) {
            if (other.specialValue != null)
                return false;
        } else if (!specialValue.equals(other.specialValue))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (value.compareTo(other.value) != 0)
            return false;
        return true;
    }
}
