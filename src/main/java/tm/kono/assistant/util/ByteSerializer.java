package tm.kono.assistant.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes the layout ByteDeserializer reads, so the two classes must change together.
 */
public class ByteSerializer {
    private ByteArrayOutputStream _out;

    public ByteSerializer() {
        _out = new ByteArrayOutputStream();
    }

    private void putInt16(int val) {
        // High byte first, matching getInt16.
        _out.write((byte) ((val >> 8) & 0xFF));
        _out.write((byte) (val & 0xFF));
    }

    private void putInt8(int val) {
        // Keeps only the low 8 bits, so a length of 300 is written as 44.
        _out.write((byte) (val & 0xFF));
    }

    private void putString(String s) {
        if (s == null) {
            putInt8(255);
            return;
        }
        byte[] bb = s.getBytes();
        if (bb.length > 254) {
            // Length 255 is the null marker, so longer strings are cut to 254 bytes.
            bb = Arrays.copyOf(bb, 254);
        }
        putInt8(bb.length);
        _out.write(bb, 0, bb.length);
    }

    private void putStringArray(String[] sa) {
        if (sa.length > 255) {
            // The count has 8 bits, so only the first 255 strings are written.
            sa = Arrays.copyOf(sa, 255);
        }
        putInt8(sa.length);
        for (String s : sa) {
            putString(s);
        }
    }

    public void putArrayOfStringArray(String[][] saa) {
        if (saa.length > 65535) {
            // The count has 16 bits, so only the first 65535 arrays are written.
            saa = Arrays.copyOf(saa, 65535);
        }
        putInt16(saa.length);
        for (String[] sa : saa) {
            putStringArray(sa);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        _out.writeTo(out);
    }

    public byte[] toByteArray() {
        return _out.toByteArray();
    }
}
