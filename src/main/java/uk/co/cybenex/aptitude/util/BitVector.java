/*
 * Stores a bit set with a declared bit length and serializes it as a short length followed by
 * exactly enough bytes to cover that length, which read turns back into both fields.
 */
package uk.co.cybenex.aptitude.util;

import java.io.IOException;
import java.util.BitSet;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;

public class BitVector {

    private static final boolean DEBUG_BIT_VECTOR = false;

    private BitSet bits_;
    private int size_ = 0;

    public BitVector() {
        bits_ = new BitSet();
    }

    public BitVector(int nbits) {
        bits_ = new BitSet(nbits);
        size_ = nbits;
    }

    public int size() { return size_; }

    public BitSet get_bits() {return bits_;}

    public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException {
        sr.writeShort(size_, timeout);
        byte[] bytes = bits_.toByteArray();
        sr.writeExactly(bytes, timeout);
        byte[] zero = {0};
        // toByteArray drops trailing zero bytes, so the rest is padded with zeros; e.g. size 10
        // needs 2 bytes, and with only bit 3 set one byte is written plus one zero byte.
        int padding_len = storage_size(size_) - bytes.length;
        for (int i = 0; i < padding_len; i++) {
            sr.writeExactly(zero, timeout);
        }
    }

    public void read(IDeserializer dr, Date timeout) throws TimeoutException, IOException {
        size_ = dr.readShort(timeout);
        int byte_count = storage_size(size_);
        byte[] bytes = dr.readExactly(byte_count, timeout);
        bits_ = BitSet.valueOf(bytes);
    }

    public String toString() {return bits_.toString();}

    /**
     * Rounds bits up to whole bytes: 10 gives (10 + 7) / 8 = 2, and 0 gives 0.
     */
    static private int storage_size(int size) { return (size + java.lang.Byte.SIZE - 1) / java.lang.Byte.SIZE; }
}
