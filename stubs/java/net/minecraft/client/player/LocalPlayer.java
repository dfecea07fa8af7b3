// Stands in for Minecraft's local player: the one this client plays.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(int id, GameProfile profile, double x, double y, double z, boolean spectator) { super(id, profile, x, y, z, spectator); }
}
