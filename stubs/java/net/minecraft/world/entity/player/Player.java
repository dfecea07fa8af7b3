// Stands in for Minecraft's player: an entity with a game profile, a spectator or not.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private final boolean spectator;

    protected Player(int id, GameProfile profile, double x, double y, double z, boolean spectator) {
        super(id, profile.id(), x, y, z);
        this.profile = profile;
        this.spectator = spectator;
    }

    public GameProfile getGameProfile() { return profile; }
    public boolean isSpectator() { return spectator; }
}
