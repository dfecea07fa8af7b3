// Stands in for NeoForge's marker of events posted on a mod's own bus (the mod bus accepts only these).
package net.neoforged.fml.event;

public interface IModBusEvent {}
