/*
 * Reads back the byte layout that ByteSerializer writes: a 16-bit big-endian count of arrays, each
 * holding an 8-bit count of strings, each string an 8-bit length and then its bytes. Calls must
 * follow that nesting, since every read moves the one shared stream position.
 */
package tm.kono.assistant.util;

import java.io.ByteArrayInputStream;

public class ByteDeserializer {
    private ByteArrayInputStream _in;

    public ByteDeserializer(byte[] input) {
        _in = new ByteArrayInputStream(input, 0, input.length);
    }

    private int getInt16() {
        int rv = (getInt8() & 0xFF) << 8;
        rv |= getInt8() & 0xFF;
        return rv;
    }

    private int getInt8() {
        return _in.read();
    }

    private String getString() {
        int len = getInt8();
        // A length byte of 255 marks a null string, the same marker the serializer writes.
        if (len == 255) {
            return null;
        }
        byte[] rb = new byte[len];
        _in.read(rb, 0, rb.length);

        String s = new String(rb);

        return s;
    }

    private String[] getStringArray() {
        int len = getInt8();
        String[] rv = new String[len];
        for (int i = 0; i < len; i++) {
            rv[i] = getString();
        }
        return rv;
    }

    public String[][] getArrayOfStringArray() {
        int len = getInt16();
        String[][] rv = new String[len][];
        for (int i = 0; i < len; i++) {
            rv[i] = getStringArray();
        }
        return rv;
    }
}
