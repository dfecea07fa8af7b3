package dev.branovan.everywhere.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Proof that a join resumes an earlier session: only the holder of that session's secret can make it. */
public final class SessionProof {
    private SessionProof() {}

    /**
     * HMAC-SHA256 keyed with the previous session's secret over the fields in parameter order,
     * each as a 4-byte big-endian length and its UTF-8 text (UUIDs in their canonical form), so
     * room "ab" with challenge "c" never signs the same bytes as room "a" with challenge "bc".
     */
    public static byte[] sign(byte[] secret, UUID previousSession, UUID player, String room, String challenge, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            for (String field : new String[] {previousSession.toString(), player.toString(), room, challenge, key}) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8); mac.update(ByteBuffer.allocate(4).putInt(bytes.length).array()); mac.update(bytes);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }
}
