package dev.branovan.everywhere.fabric.mixin;

import dev.branovan.everywhere.fabric.EverywhereMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.plo.voice.client.connection.ServerChannelHandler;
import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;

/**
 * A server with Plasmo Voice of its own sends a ConnectionPacket on join; the mod steps aside as
 * soon as Plasmo Voice starts handling it.
 */
@Mixin(ServerChannelHandler.class)
public abstract class NativeVoiceMixin {
    @Inject(method = "handle", at = @At("HEAD"))
    private void everywhere$nativeDetected(ConnectionPacket packet, CallbackInfo info) {
        EverywhereMod.nativeDetected();
    }
}
