/*
 * Identifies what a voice session is bound to; retains is true only if the connection is the same
 * object and the room, dimension and player are equal.
 */
package dev.branovan.everywhere.fabric;

import java.util.Objects;
import java.util.UUID;

record SessionScope(Object connection, String room, String dimension, UUID player) {
    SessionScope {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(room);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(player);
    }

    boolean retains(SessionScope next) {
        return next != null && connection == next.connection && room.equals(next.room)
                && dimension.equals(next.dimension) && player.equals(next.player);
    }
}
