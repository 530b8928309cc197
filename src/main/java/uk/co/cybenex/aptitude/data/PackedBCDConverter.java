package uk.co.cybenex.aptitude.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * This class' method allow the conversion between a {@link BigDecimal} and a
 * Packed BCD buffer.
 *
 */
class PackedBCDConverter {

    /**
     * Bits of the flag byte sent for special numeric values; DECNEG is combined with DECINF for
     * negative infinity.
     */
    public static final int DECNEG = 0x80;
    public static final int DECINF = 0x40;
    public static final int DECNAN = 0x20;
    public static final int DECSNAN = 0x10;

    /**
     * Sign nibbles, stored in the low half of the last byte.
     */
    private static final int DECPPLUS = 0xc;
    private static final int DECPMINUS = 0xd;

    /**
     * Example: 1.2E+3 (scale -3+1) becomes 1200 with scale 0; non-negative scales are returned
     * unchanged.
     */
    public static BigDecimal normalizeScale(BigDecimal value) {
        BigDecimal normalizedValue = value;
        if (normalizedValue.scale() < 0) {
            normalizedValue = normalizedValue.setScale(0);
        }
        return normalizedValue;
    }

    /**
     * Bytes are most significant first with two digits each; the last byte holds one digit and the
     * sign. {0x12, 0x3C} with scale 1 gives 12.3. Any sign nibble other than 0xd reads as
     * positive, and the array must not be empty.
     */
    public static BigDecimal fromPackedBCD(int[] bytes, int scale,
                                           MathContext mc) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length - 1; i++)
            builder = builder.append((bytes[i] & 0xF0) >> 4).append(
                    bytes[i] & 0x0F);

        // Last byte contains also the sign
        builder = builder.append((bytes[bytes.length - 1] & 0xF0) >> 4);

        // Removing a left-hand zero if the number isn't 0
        if (builder.length() > 1 && builder.charAt(0) == '0')
            builder = builder.replace(0, 1, "");

        // Determines the sign
        if ((bytes[bytes.length - 1] & 0x0F) == DECPMINUS)
            builder = builder.insert(0, "-");

        return new BigDecimal(new BigInteger(builder.toString()), scale);
    }

    public static int[] toPackedBCD(BigDecimal value, MathContext mc) {
        boolean isNegative = value.signum() < 0;
        value = isNegative ? value.negate(mc) : value;
        // The decimal point is dropped because the scale is sent separately.
        String stringValue = value.toPlainString().replaceAll("\\.", "");

        List<Integer> buffer = new ArrayList<Integer>();
        // Sign nibble
        buffer.add(isNegative ? DECPMINUS : DECPPLUS);

        // Full mapping into a byte-array in packed BCD format
        for (int i = 0; i < stringValue.length(); i++) {
            // Digits are placed from least significant upward: digit 0 goes in the high nibble of
            // byte 0, beside the sign, and after that each byte takes two digits. For "123" this
            // builds 0x3C, 0x12, and reversing the list gives {0x12, 0x3C}.
            int bufPos = (i + 1) / 2;

            if (buffer.size() == bufPos)
                buffer.add(0x00);

            int bufValue = buffer.get(bufPos);
            int strPos = (stringValue.length() - i - 1);

            int digit = Integer.valueOf(stringValue.substring(strPos,
                    strPos + 1));

            bufValue |= (i % 2 != 0 ? digit : (digit * 16));

            // Quick and dirty: operation that has to resolve into the same
            // position
            buffer.set(bufPos, bufValue);
        }

        // Reversed so the most significant byte comes first, as fromPackedBCD expects.
        int[] intBuff = new int[buffer.size()];
        int pos = buffer.size() - 1;
        for (Integer val : buffer)
            intBuff[pos--] = val;

        return intBuff;
    }
}
