/*
 * Defines the binary and JSON formats both ends share. Media frames are packed by Frame.encode and
 * unpacked by decode, with the 45-byte header reused as associated data for whatever seals the
 * body. UDP datagrams are built by datagram, routed by datagramSession and verified by
 * openDatagram, all through the same direction-tagged, truncated HMAC in mac. The other helpers
 * bound base64 text, JSON messages and string fields by size.
 */
package dev.branovan.everywhere.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Protocol constants, message helpers, binary framing, and base64. */
public final class Wire {
  public static final int MAGIC = 0x50455631;
  public static final int UDP_MAGIC = 0x50455531;
  public static final int MAX_BODY = 1000;
  /**
   * The header is 45 bytes plus a 2-byte length, so the largest frame is 47 + 1000 = 1047 bytes.
   */
  public static final int MAX_FRAME = 47 + MAX_BODY;
  /**
   * The biggest datagram that datagram can build is 31 header bytes, a 1047-byte body and a
   * 16-byte tag, 1094 in all, which is under this cap.
   */
  public static final int MAX_UDP = 1200;
  public static final int MAX_TEXT = 32 * 1024;
  public static final byte VOICE = 1, END = 2, PING = 3, PONG = 4;
  public static final byte BIND = 1, CHALLENGE = 2, CONFIRM = 3, BOUND = 4, ROUTE = 5;
  public static final UUID ZERO = new UUID(0, 0);
  public static final Gson GSON = new Gson();
  public static final SecureRandom RANDOM = new SecureRandom();

  private Wire() {}

  /** Media frame: a 45-byte header (also used as {@code aad()}), a length, and the body. */
  public record Frame(byte kind, UUID from, UUID to, long sequence, byte[] body) {
    /**
     * Magic (4), kind (1), sender and recipient UUIDs (16 each) and sequence (8), big-endian as
     * ByteBuffer defaults, add up to 45 bytes.
     */
    public byte[] aad() {
      ByteBuffer b = ByteBuffer.allocate(45);
      b.putInt(MAGIC).put(kind); uuid(b, from); uuid(b, to); b.putLong(sequence);
      return b.array();
    }
    public byte[] encode() {
      if (body.length > MAX_BODY || sequence < 0) throw new IllegalArgumentException("Frame size/sequence");
      return ByteBuffer.allocate(47 + body.length).put(aad()).putShort((short) body.length).put(body).array();
    }
  }

  /**
   * Length bounds are checked before reading, so short input fails with IllegalArgumentException
   * rather than a buffer underflow. The declared length must equal exactly what remains, so a
   * 57-byte array must declare 10 and any trailing byte is rejected.
   */
  public static Frame decode(byte[] bytes) {
    if (bytes.length < 47 || bytes.length > MAX_FRAME) throw new IllegalArgumentException("Frame size");
    ByteBuffer b = ByteBuffer.wrap(bytes);
    if (b.getInt() != MAGIC) throw new IllegalArgumentException("Protocol");
    byte kind = b.get(); UUID from = uuid(b), to = uuid(b); long seq = b.getLong();
    int n = Short.toUnsignedInt(b.getShort());
    if (kind < VOICE || kind > PONG || seq < 0 || n != b.remaining() || n > MAX_BODY) throw new IllegalArgumentException("Frame header");
    byte[] body = new byte[n]; b.get(body); return new Frame(kind, from, to, seq, body);
  }

  /** Authenticated UDP datagram; {@code server} selects which direction the MAC is computed for. */
  public record Datagram(UUID session, long sequence, byte op, byte[] body) {}
  /**
   * Magic (4), session (16), sequence (8), op (1) and body length (2) are followed by the body and
   * the first 16 bytes of an HMAC over all of that. An empty body gives the 47-byte minimum that
   * datagramSession enforces.
   */
  public static byte[] datagram(UUID session, long sequence, byte op, byte[] body, byte[] key, boolean server) {
    if (body.length > MAX_BODY + 47 || sequence < 0) throw new IllegalArgumentException("Datagram size");
    ByteBuffer b = ByteBuffer.allocate(31 + body.length); b.putInt(UDP_MAGIC); uuid(b, session); b.putLong(sequence).put(op).putShort((short) body.length).put(body);
    byte[] bytes = b.array(), tag = mac(key, bytes, server);
    return ByteBuffer.allocate(bytes.length + 16).put(bytes).put(tag, 0, 16).array();
  }
  /**
   * The session is read before any authentication, so a receiver can look up the key it then
   * passes to openDatagram.
   */
  public static UUID datagramSession(byte[] bytes) {
    if (bytes.length < 47 || bytes.length > MAX_UDP || ByteBuffer.wrap(bytes).getInt() != UDP_MAGIC) throw new IllegalArgumentException("Datagram header");
    return uuid(ByteBuffer.wrap(bytes, 4, 16));
  }
  public static Datagram openDatagram(byte[] bytes, byte[] key, boolean server) {
    // The sender's server flag must be used again here; opening with the opposite flag fails
    // authentication.
    UUID session = datagramSession(bytes); byte[] signed = Arrays.copyOf(bytes, bytes.length - 16);
    if (!MessageDigest.isEqual(Arrays.copyOf(mac(key, signed, server), 16), Arrays.copyOfRange(bytes, bytes.length - 16, bytes.length))) throw new IllegalArgumentException("Datagram authentication");
    // Position 20 skips the magic and session that datagramSession already read.
    ByteBuffer b = ByteBuffer.wrap(signed); b.position(20); long seq = b.getLong(); byte op = b.get(); int n = Short.toUnsignedInt(b.getShort());
    if (seq < 0 || n != b.remaining()) throw new IllegalArgumentException("Datagram size");
    byte[] body = new byte[n]; b.get(body); return new Datagram(session, seq, op, body);
  }
  private static byte[] mac(byte[] key, byte[] bytes, boolean server) {
    // The direction byte goes into the MAC before the datagram bytes, so a packet signed for one
    // direction does not verify for the other under the same key.
    try { var mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256")); mac.update((byte) (server ? 1 : 0)); return mac.doFinal(bytes); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }
  public static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }
  public static String base64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
  public static byte[] unbase64(String s, int max) {
    // Oversized text is rejected before decoding. Base64 needs about 4/3 characters per byte, so
    // twice max is a loose bound: with max 32 the limit is 64 characters, while 32 bytes encode to
    // 44.
    if (s.length() > max * 2) throw new IllegalArgumentException("Encoded size");
    byte[] b = Base64.getDecoder().decode(s); if (b.length > max) throw new IllegalArgumentException("Decoded size"); return b;
  }
  public static JsonObject message(String type) { JsonObject j = new JsonObject(); j.addProperty("type", type); return j; }
  /**
   * Length is checked before parsing; text that parses to anything but a JSON object throws from
   * getAsJsonObject.
   */
  public static JsonObject parse(String s) { if (s.length() > MAX_TEXT) throw new IllegalArgumentException("Message size"); return JsonParser.parseString(s).getAsJsonObject(); }
  public static String string(JsonObject j, String key, int max) { String s = j.get(key).getAsString(); if (s.length() > max) throw new IllegalArgumentException("Field size"); return s; }
  public static UUID id(JsonObject j, String key) { return UUID.fromString(string(j, key, 36)); }
  /**
   * The same name always yields the same name-based UUID.
   */
  public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
  private static void uuid(ByteBuffer b, UUID id) { b.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()); }
  private static UUID uuid(ByteBuffer b) { return new UUID(b.getLong(), b.getLong()); }
}
