/*
 * Tests the per-peer frame protection and its helpers. Each side builds a PeerCrypto from its own
 * key pair, its own id, the peer's id and the peer's encoded public key. A frame sealed by one
 * side opens only at the other, with its kind, sequence and body all covered, and each sequence
 * opens once. Further tests check the sliding ReplayWindow, the RateLimit burst and that
 * SessionProof depends on every input.
 */
package dev.branovan.everywhere.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PeerCryptoTest {
    /**
     * Random ids and fresh key pairs, shared by every test in the class.
     */
    private static final UUID A = UUID.randomUUID(), B = UUID.randomUUID();
    private static final KeyPair KEYS_A = PeerCrypto.keyPair(), KEYS_B = PeerCrypto.keyPair();
    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);

    @Test void sealedFrameOpensAtThePeerAndNowhereElse() {
        PeerCrypto a = new PeerCrypto(KEYS_A, A, B, KEYS_B.getPublic().getEncoded()), b = new PeerCrypto(KEYS_B, B, A, KEYS_A.getPublic().getEncoded());
        // Encoding and then decoding shows that the wire form carries everything open needs.
        Wire.Frame frame = Wire.decode(a.seal(Wire.VOICE, HELLO).encode());
        assertArrayEquals(KEYS_A.getPublic().getEncoded(), Wire.unbase64(Wire.base64(KEYS_A.getPublic().getEncoded()), 64));
        // The frame names A as sender, so a, which expects frames from B, gets null when opening
        // its own frame.
        assertNull(a.open(frame), "not from the peer");
        // A third side with the right ids but a different key pair cannot open it.
        assertNull(new PeerCrypto(PeerCrypto.keyPair(), B, A, KEYS_A.getPublic().getEncoded()).open(frame), "same ids, other key");
        assertArrayEquals(HELLO, b.open(frame));
        // 810 bytes is the largest audio payload the test requires to survive sealing inside one
        // frame.
        assertArrayEquals(new byte[810], b.open(Wire.decode(a.seal(Wire.VOICE, new byte[810]).encode())), "largest audio fits a frame");
        // Opens in the other direction, on a Frame that was never encoded, and for PONG as well as
        // VOICE.
        assertArrayEquals(HELLO, a.open(b.seal(Wire.PONG, HELLO)));
    }

    @Test void tamperedOrReplayedFrameDoesNotOpen() {
        PeerCrypto a = new PeerCrypto(KEYS_A, A, B, KEYS_B.getPublic().getEncoded()), b = new PeerCrypto(KEYS_B, B, A, KEYS_A.getPublic().getEncoded());
        // The body is cloned before a bit is flipped, so that frame stays genuine for the open at
        // the end.
        Wire.Frame frame = a.seal(Wire.VOICE, HELLO); byte[] body = frame.body().clone(); body[0] ^= 1;
        assertNull(b.open(new Wire.Frame(frame.kind(), A, B, frame.sequence(), body)));
        assertNull(b.open(new Wire.Frame(Wire.END, A, B, frame.sequence(), frame.body())), "kind is authenticated");
        assertNull(b.open(new Wire.Frame(frame.kind(), A, B, frame.sequence() + 1, frame.body())), "sequence is authenticated");
        // Forgeries do not use up the sequence: the genuine frame still opens, once.
        assertArrayEquals(HELLO, b.open(frame));
        // A second open of the same frame fails because its sequence has been used.
        assertNull(b.open(frame));
    }

    @Test void unusableKeysAreRefusedAsInvalidPeers() {
        // 44 zero bytes are not a usable public key and are refused when the object is built.
        assertThrows(IllegalArgumentException.class, () -> new PeerCrypto(KEYS_A, A, B, new byte[44]));
        // The X.509 form of the point u = 0, whose shared secret is all zeros.
        byte[] zero = HexFormat.of().parseHex("302a300506032b656e032100" + "00".repeat(32));
        assertThrows(IllegalArgumentException.class, () -> new PeerCrypto(KEYS_A, A, B, zero));
    }

    @Test void replayWindowRefusesRepeatsAndOldSequences() {
        ReplayWindow window = new ReplayWindow();
        // Sequences may come out of order: 15 after 20 is accepted, but 10 a second time is not.
        assertTrue(window.accept(10)); assertTrue(window.accept(20)); assertFalse(window.accept(10)); assertTrue(window.accept(15));
        // 1033 - 9 = 1024, so 9 is too old, while 10, at 1023 behind, is still tracked.
        assertTrue(window.accept(1033)); assertFalse(window.accept(9), "older than 1024 behind the highest");
        assertFalse(window.accept(10), "still inside the window and already seen");
        // After 1034, 10 is 1024 behind and refused as too old.
        assertTrue(window.accept(1034)); assertFalse(window.accept(10));
        // 1039 and 15 are 1024 apart and share a slot; once 1040 arrives, 15 is 1025 behind and
        // refused.
        assertTrue(window.accept(1040)); assertTrue(window.accept(1039), "late, in the slot 15 used, freed by the slide"); assertFalse(window.accept(15));
        // A jump to 100000 leaves 99000 only 1000 behind, inside the window, so it is accepted
        // once; negative sequences are refused.
        assertTrue(window.accept(100_000)); assertTrue(window.accept(99_000)); assertFalse(window.accept(99_000)); assertFalse(window.accept(-1));
    }

    @Test void rateLimitRefusesPastItsBurstAndRefillsToIt() throws InterruptedException {
        // The second argument is the burst: two takes pass and a third fails, and after 200 ms the
        // limit is back to two takes and no more.
        RateLimit limit = new RateLimit(20, 2);
        assertTrue(limit.take()); assertTrue(limit.take()); assertFalse(limit.take());
        Thread.sleep(200);
        assertTrue(limit.take()); assertTrue(limit.take()); assertFalse(limit.take(), "holds no more than the burst");
    }

    @Test void sessionProofChangesWithEveryField() {
        UUID session = UUID.randomUUID(), player = UUID.randomUUID(); byte[] secret = new byte[32];
        // Each of the six variants changes one input; moving a character from "ab" to "c" must
        // change the proof, so the field boundaries count, not just the joined text.
        List<byte[]> proofs = new ArrayList<>(List.of(
                SessionProof.sign(secret, session, player, "ab", "c", "key"),
                SessionProof.sign(new byte[] {1}, session, player, "ab", "c", "key"),
                SessionProof.sign(secret, player, player, "ab", "c", "key"),
                SessionProof.sign(secret, session, session, "ab", "c", "key"),
                SessionProof.sign(secret, session, player, "a", "bc", "key"),
                SessionProof.sign(secret, session, player, "ab", "d", "key"),
                SessionProof.sign(secret, session, player, "ab", "c", "kez")));
        assertArrayEquals(proofs.get(0), SessionProof.sign(secret, session, player, "ab", "c", "key"));
        // Arrays compare by identity, so the proofs go into a set as Base64 strings; a set of
        // seven shows that all seven differ.
        assertEquals(proofs.size(), new HashSet<>(proofs.stream().map(p -> Base64.getEncoder().encodeToString(p)).toList()).size());
    }
}
