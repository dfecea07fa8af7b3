// Stands in for NeoForge's event posted when the game shuts down.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {}
