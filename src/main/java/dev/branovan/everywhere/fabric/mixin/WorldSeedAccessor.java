package dev.branovan.everywhere.fabric.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the biome zoom seed the server sends with the level: a hash of the world seed, the same
 * for every player of one world, so two players can tell they share a world without seeing the
 * seed itself.
 */
@Mixin(BiomeManager.class)
public interface WorldSeedAccessor {
    @Accessor("biomeZoomSeed")
    long everywhere$biomeSeed();
}
