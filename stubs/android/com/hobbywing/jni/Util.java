// Stand-in for the native firmware unpacker (not available): splits a stored firmware blob into its parts.
package com.hobbywing.jni;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Util {

    private Util() {
    }

    /**
     * The blob is a run of parts, each a 4-byte big-endian length followed by that many bytes.
     * Part 0 is the version in ASCII and part 1 the firmware image, stored as it is sent.
     *
     * @return the parts, or null if the blob is cut short, has fewer than two parts, or part 0 is
     * not the version asked for
     */
    public static byte[][] parse(byte[] blob, String version, byte[] reserved) {
        if (blob == null) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(blob);
        List<byte[]> parts = new ArrayList<>();
        while (buf.remaining() > 0) {
            if (buf.remaining() < 4) {
                return null;
            }
            int len = buf.getInt();
            if (len < 0 || len > buf.remaining()) {
                return null;
            }
            byte[] part = new byte[len];
            buf.get(part);
            parts.add(part);
        }
        if (parts.size() < 2 || !new String(parts.get(0), StandardCharsets.US_ASCII).equals(version)) {
            return null;
        }
        return parts.toArray(new byte[0][]);
    }
}
