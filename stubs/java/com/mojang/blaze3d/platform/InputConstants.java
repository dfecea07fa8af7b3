// Stands in for Minecraft's input key constants: only the unbound key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    public static final class Key {
        private final int value;
        Key(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
