// Stands in for NeoForge's physical side.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT }
