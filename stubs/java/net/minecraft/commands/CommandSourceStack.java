// Stands in for Minecraft's command source: who runs a command (here always the local player).
package net.minecraft.commands;

public class CommandSourceStack {}
