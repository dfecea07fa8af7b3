// Stands in for Minecraft's tooltip: nothing hovers here, so its text is not kept.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    public static Tooltip create(Component message) { return new Tooltip(); }
}
