// Stands in for Minecraft's connection to the server: one object per joined server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
