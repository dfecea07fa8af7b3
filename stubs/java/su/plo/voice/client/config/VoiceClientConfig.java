// Stands in for Plasmo Voice's client config: the per-server entries.
package su.plo.voice.client.config;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server entries hold no settings here, unlike Plasmo Voice's per-server voice settings.
 */
public class VoiceClientConfig {
    private final Servers servers = new Servers();

    public Servers getServers() { return servers; }

    public static class Server {}

    public static class Servers {
        private final Map<UUID, Server> entries = new ConcurrentHashMap<>();

        public Optional<Server> getById(UUID id) { return Optional.ofNullable(entries.get(id)); }
        public void put(UUID id, Server server) { entries.put(id, server); }
    }
}
