package dev.branovan.everywhere.fabric.mixin;

import dev.branovan.everywhere.fabric.EverywhereMod;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.client.ModVoiceClient;

/**
 * Plasmo Voice's own connection always wins. Only when it has none does the getter answer the
 * mod's bridge, and it stays empty when no bridge is active.
 */
@Mixin(ModVoiceClient.class)
public abstract class ServerConnectionMixin {
    @Inject(method = "getServerConnection", at = @At("RETURN"), cancellable = true)
    private void everywhere$fallbackConnection(CallbackInfoReturnable<Optional<ServerConnection>> info) {
        if (info.getReturnValue().isEmpty()) {
            ServerConnection fallback = EverywhereMod.fallbackConnection();
            if (fallback != null) {
                info.setReturnValue(Optional.of(fallback));
            }
        }
    }
}
