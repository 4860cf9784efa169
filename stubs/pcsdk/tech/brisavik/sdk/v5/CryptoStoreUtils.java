// Stand-in for the PC SDK's storage encoding of key material (package tech.brisavik.sdk.v5), which
// no registry serves: a marker and a CRC32 of the data before the data itself.
package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class CryptoStoreUtils {
    private static final byte[] MARKER = {'P', 'C', 'K', 'S'};
    private static final int HEADER_LENGTH = MARKER.length + 4;

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return ByteBuffer.allocate(HEADER_LENGTH + data.length)
                .put(MARKER)
                .putInt(crc(data))
                .put(data)
                .array();
    }

    /**
     * Null for bytes that encode did not make: a missing marker or a checksum that doesn't match.
     */
    public static byte[] decode(byte[] encoded) {
        if (encoded == null || encoded.length < HEADER_LENGTH
                || !Arrays.equals(Arrays.copyOf(encoded, MARKER.length), MARKER)) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(encoded, HEADER_LENGTH, encoded.length);
        return ByteBuffer.wrap(encoded, MARKER.length, 4).getInt() == crc(data) ? data : null;
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
