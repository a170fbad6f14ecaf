/*
 * Checks a peer's answer to a challenge. The constructor reads fields 4, 14 and 20 from an MD_INFO
 * payload, checks their length limits and that the challenge is 32 lowercase hex digits, and keeps
 * the joined string. verify hashes that string with MD5 and compares the lowercase hex form with
 * the response through MessageDigest.isEqual.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

public final class PeerProof {
    private final String input;

    public PeerProof(byte[] mdInfoPayload, String challenge) throws IOException {
        Map<Integer, Object> mdInfo = Protocol.parse(mdInfoPayload);
        String bSet = Protocol.string(mdInfo, 4);
        String modelNumber = Protocol.string(mdInfo, 14);
        String vendorId = Protocol.string(mdInfo, 20);
        if (bSet.isEmpty() || modelNumber.isEmpty() || vendorId.isEmpty() ||
                bSet.length() > 128 || modelNumber.length() > 256 || vendorId.length() > 32 ||
                !challenge.matches("[0-9a-f]{32}")) throw new IOException("unsupported MD_INFO or challenge shape");
        // The fields are joined with no separators after a fixed prefix, so only the order of the
        // fields decides the hashed input.
        input = "CARLIFE" + bSet + modelNumber + vendorId + challenge;
    }

    public boolean verify(String response) throws IOException {
        // Only 32 lowercase hex digits can match, since the expected digest is always written in
        // lowercase.
        if (!response.matches("[0-9a-f]{32}")) return false;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder expected = new StringBuilder(32);
            for (byte value : digest) expected.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return MessageDigest.isEqual(
                    expected.toString().getBytes(StandardCharsets.US_ASCII),
                    response.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("MD5 unavailable", error);
        }
    }
}
