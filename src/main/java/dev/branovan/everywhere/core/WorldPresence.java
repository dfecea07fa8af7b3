/*
 * Records what one player reports about their world and who they see nearby, and decides whether
 * two such reports confirm each other. matches pairs two snapshots only when each lists the other
 * at roughly where that other places itself. write and read convert snapshots to and from JSON,
 * and read builds through the Point and Snapshot constructors, so parsed data passes the same
 * checks as built data.
 */
package dev.branovan.everywhere.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A player's presence and position in a seeded world, together with the positions of the
 * players they see nearby.
 */
public final class WorldPresence {
  public static final int MAX_NEARBY = 24;
  public static final long MAX_AGE_MILLIS = 10_000;

  /** Largest tick gap at which two snapshots can still match each other. */
  private static final long MAX_TICK_DIFFERENCE = 8L * 20L;

  private WorldPresence() {}

  /** One entity position. */
  public record Point(int entity, double x, double y, double z) {
    public Point {
      if (!coordinate(x) || !coordinate(y) || !coordinate(z))
        throw new IllegalArgumentException("Presence position");
    }

    private static boolean coordinate(double value) {
      return Double.isFinite(value) && Math.abs(value) <= 64_000_000.0;
    }

    /**
     * Compares squared distance with 64, so the same entity must lie within distance 8: offsets
     * (6,5,0) give 61 and agree, and (6,6,0) give 72 and do not.
     */
    private boolean agrees(Point other) {
      double dx = x - other.x, dy = y - other.y, dz = z - other.z;
      return entity == other.entity && dx * dx + dy * dy + dz * dz <= 64.0;
    }
  }

  /** A player's visible status: their own position and the players they can see nearby. */
  public record Snapshot(
      UUID player,
      String dimension,
      String world,
      long ticks,
      Point self,
      Map<UUID, Point> nearby) {
    public Snapshot {
      Objects.requireNonNull(player);
      Objects.requireNonNull(self);
      // The world must be 64 lowercase hex characters, the form fingerprint produces, and a player
      // may not list themselves as nearby.
      if (dimension == null
          || dimension.isEmpty()
          || dimension.length() > 128
          || world == null
          || !world.matches("[a-f0-9]{64}")
          || ticks < 0
          || ticks > Long.MAX_VALUE - 1024
          || nearby.size() > MAX_NEARBY
          || nearby.containsKey(player))
        throw new IllegalArgumentException("World presence");
      // Later changes to the caller's map do not reach the snapshot, and null keys or values throw
      // here.
      nearby = Map.copyOf(nearby);
    }

    /**
     * Ticks are left out, so snapshots from different times compare equal when nothing moved;
     * points compare by exact coordinates.
     */
    public boolean samePositions(Snapshot other) {
      return other != null
          && player.equals(other.player)
          && dimension.equals(other.dimension)
          && world.equals(other.world)
          && self.equals(other.self)
          && nearby.equals(other.nearby);
    }
  }

  /** Domain-separated SHA-256 identity for a seed and dimension. */
  public static String fingerprint(long biomeSeed, String dimension) {
    try {
      byte[] value =
          ("everywhere/world-presence/v1/" + biomeSeed + "/" + dimension)
              .getBytes(StandardCharsets.UTF_8);
      // HexFormat.of() writes lowercase, turning the 32-byte digest into the 64 characters
      // Snapshot requires.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** Mutual visibility of two different players, regardless of argument order. */
  public static boolean matches(Snapshot a, Snapshot b) {
    if (a == null || b == null || a.player.equals(b.player)) return false;
    if (!a.dimension.equals(b.dimension)
        || !a.world.equals(b.world)
        || Math.abs(a.ticks - b.ticks) > MAX_TICK_DIFFERENCE) return false;

    // Checking both sightings, each against the other player's own point, makes the result
    // independent of argument order.
    Point seenB = a.nearby.get(b.player), seenA = b.nearby.get(a.player);
    return seenB != null && seenA != null && seenB.agrees(b.self) && seenA.agrees(a.self);
  }

  /**
   * Points become arrays of entity, x, y, z and nearby becomes an object keyed by UUID string, the
   * shape read expects.
   */
  public static JsonObject write(Snapshot value) {
    JsonObject j = new JsonObject();
    j.addProperty("player", value.player.toString());
    j.addProperty("dimension", value.dimension);
    j.addProperty("world", value.world);
    j.addProperty("ticks", value.ticks);
    j.add("self", point(value.self));
    JsonObject nearby = new JsonObject();
    value.nearby.forEach((id, p) -> nearby.add(id.toString(), point(p)));
    j.add("nearby", nearby);
    return j;
  }

  public static Snapshot read(JsonObject j) {
    JsonObject observations = j.getAsJsonObject("nearby");
    // This check runs before any point is parsed, so an oversized list is rejected early.
    if (observations.size() > MAX_NEARBY) throw new IllegalArgumentException("Presence nearby limit");
    Map<UUID, Point> nearby = new HashMap<>();
    observations.entrySet().forEach(
        entry ->
            nearby.put(UUID.fromString(entry.getKey()), point(entry.getValue().getAsJsonArray())));
    return new Snapshot(
        Wire.id(j, "player"),
        Wire.string(j, "dimension", 128),
        Wire.string(j, "world", 64),
        integer(j.get("ticks")),
        point(j.getAsJsonArray("self")),
        nearby);
  }

  private static JsonArray point(Point value) {
    JsonArray a = new JsonArray();
    a.add(value.entity);
    a.add(value.x);
    a.add(value.y);
    a.add(value.z);
    return a;
  }

  private static Point point(JsonArray a) {
    // The entity must be an exact integer within int range: 2147483648 and 3.5 are rejected, while
    // 3.0 reads as 3.
    if (a.size() != 4) throw new IllegalArgumentException("Presence point size");
    long entity = integer(a.get(0));
    if (entity < Integer.MIN_VALUE || entity > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Presence entity");
    return new Point(
        (int) entity, number(a.get(1)), number(a.get(2)), number(a.get(3)));
  }

  private static double number(JsonElement value) {
    // Only JSON numbers pass, so a string such as "1.5", which getAsDouble would otherwise
    // convert, is rejected.
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
      throw new IllegalArgumentException("Presence number");
    return value.getAsDouble();
  }

  private static long integer(JsonElement value) {
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
      throw new IllegalArgumentException("Presence integer");
    try {
      // longValueExact throws on a fraction or a value beyond long, and that becomes
      // IllegalArgumentException.
      return value.getAsBigDecimal().longValueExact();
    } catch (ArithmeticException invalid) {
      throw new IllegalArgumentException("Presence integer", invalid);
    }
  }
}
