// Stands in for Minecraft's client-side player (the local one and the others in the level).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(int id, GameProfile profile, double x, double y, double z, boolean spectator) { super(id, profile, x, y, z, spectator); }
}
