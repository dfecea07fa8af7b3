package dev.branovan.everywhere.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end keys for one peer session. X25519 agrees a secret; each direction gets its own
 * AES-256-GCM key, HMAC-SHA256(secret, "everywhere frame <from> to <to>"), so a frame sealed by A
 * for B never opens as one from B to A. The 12-byte nonce is four zero bytes and the sequence, and
 * a sequence is used once per sending key, which is why callers keep one PeerCrypto per session.
 */
final class PeerCrypto {
    private final UUID self, peer;
    private final SecretKeySpec sending, receiving;
    private final AtomicLong sequence = new AtomicLong();
    private final ReplayWindow replay = new ReplayWindow();

    /** The encoded public key is the 44-byte X.509 form, within Wire.unbase64(key, 64). */
    static KeyPair keyPair() {
        try { return KeyPairGenerator.getInstance("X25519").generateKeyPair(); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** A key that is not X25519, or one of small order, is refused with IllegalArgumentException. */
    PeerCrypto(KeyPair own, UUID self, UUID peer, byte[] peerPublicKey) {
        this.self = self; this.peer = peer;
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("XDH"); agreement.init(own.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(peerPublicKey)), true);
            byte[] secret = agreement.generateSecret(); sending = key(secret, self, peer); receiving = key(secret, peer, self);
        } catch (GeneralSecurityException e) { throw new IllegalArgumentException("Peer key", e); }
    }

    /** The body is the ciphertext and 16-byte tag, so 810 plain bytes give an 826-byte body. */
    Wire.Frame seal(byte kind, byte[] plain) {
        long n = sequence.getAndIncrement();
        // aad() covers the header only, so a frame with an empty body yields the same aad.
        try { return new Wire.Frame(kind, self, peer, n, cipher(Cipher.ENCRYPT_MODE, sending, new Wire.Frame(kind, self, peer, n, new byte[0]), plain)); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** The sequence is marked as seen only after the frame authenticates, so a forgery cannot burn it. */
    byte[] open(Wire.Frame frame) {
        if (!frame.from().equals(peer) || !frame.to().equals(self)) return null;
        try { byte[] plain = cipher(Cipher.DECRYPT_MODE, receiving, frame, frame.body()); return replay.accept(frame.sequence()) ? plain : null; }
        catch (GeneralSecurityException e) { return null; }
    }

    private static byte[] cipher(int mode, SecretKeySpec key, Wire.Frame header, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).putInt(0).putLong(header.sequence()).array()));
        cipher.updateAAD(header.aad()); return cipher.doFinal(input);
    }

    private static SecretKeySpec key(byte[] secret, UUID from, UUID to) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal(("everywhere frame " + from + " to " + to).getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
