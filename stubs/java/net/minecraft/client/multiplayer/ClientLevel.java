// Stands in for Minecraft's client level: its dimension, players, biome manager and game time.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.biome.BiomeManager;

public class ClientLevel {
    private final String dimension;
    private final BiomeManager biomeManager;
    private final List<AbstractClientPlayer> players;

    public ClientLevel(String dimension, BiomeManager biomeManager, List<AbstractClientPlayer> players) {
        this.dimension = dimension;
        this.biomeManager = biomeManager;
        this.players = players;
    }

    public String dimension() { return dimension; }
    public BiomeManager getBiomeManager() { return biomeManager; }
    public List<AbstractClientPlayer> players() { return players; }

    public AbstractClientPlayer getPlayerByUUID(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    // The server's clock: the wall clock in ticks of 50 ms, so every client of the server reads the same time.
    public long getGameTime() { return System.currentTimeMillis() / 50; }
}
