// Stands in for Minecraft's remote player: another player in the level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(int id, GameProfile profile, double x, double y, double z, boolean spectator) { super(id, profile, x, y, z, spectator); }
}
