// Stands in for Minecraft's entity: id, UUID and position.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final int id;
    private final UUID uuid;
    /**
     * Position is fixed in this stub, while Minecraft entities move with setPos.
     */
    private final double x, y, z;

    protected Entity(int id, UUID uuid, double x, double y, double z) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
