// Stands in for Minecraft's key mapping: a named binding that counts clicks until they are consumed.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private int clicks;

    public enum Category { MULTIPLAYER }

    public KeyMapping(String name, int key, Category category) { this.name = name; }

    public String getName() { return name; }

    public synchronized void click() { clicks++; }

    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
