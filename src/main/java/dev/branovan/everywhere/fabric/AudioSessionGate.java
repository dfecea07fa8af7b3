/*
 * Admits a peer only when its session ID currently maps to the same player ID, in a snapshot that
 * update or clear replaces as a whole.
 */
package dev.branovan.everywhere.fabric;

import dev.branovan.everywhere.core.VoiceClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class AudioSessionGate {
    private volatile Map<UUID, UUID> sessions = Map.of();

    void update(Collection<VoiceClient.PeerInfo> peers) {
        final var next = new HashMap<UUID, UUID>();
        // If two peers share a session ID, the one met later in iteration wins.
        for (final var peer : peers) next.put(peer.session(), peer.player());
        sessions = Map.copyOf(next);
    }

    void clear() { sessions = Map.of(); }

    boolean permits(VoiceClient.PeerInfo peer) {
        return peer.player().equals(sessions.get(peer.session()));
    }
}
