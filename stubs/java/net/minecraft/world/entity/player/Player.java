// Stands in for Minecraft's player: an entity with a game profile, never a spectator here.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile profile;

    protected Player(int id, GameProfile profile, double x, double y, double z) {
        super(id, profile.id(), x, y, z);
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }
    public boolean isSpectator() { return false; }
}
