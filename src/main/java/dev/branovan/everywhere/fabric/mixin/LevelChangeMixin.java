package dev.branovan.everywhere.fabric.mixin;

import dev.branovan.everywhere.fabric.EverywhereMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the mod before the client's level is replaced (login, respawn, dimension change), so world
 * audio stops while the old level is still in place.
 */
@Mixin(Minecraft.class)
public abstract class LevelChangeMixin {
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void everywhere$levelChanging(ClientLevel next, CallbackInfo info) {
        EverywhereMod.levelChanging(next);
    }
}
