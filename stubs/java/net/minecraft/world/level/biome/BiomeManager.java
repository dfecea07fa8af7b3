// Stands in for Minecraft's biome manager: holds the world's biome zoom seed (read through the mod's accessor mixin).
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final long biomeZoomSeed;

    public BiomeManager(long biomeZoomSeed) { this.biomeZoomSeed = biomeZoomSeed; }
}
