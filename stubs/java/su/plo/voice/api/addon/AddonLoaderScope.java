// Stands in for Plasmo Voice's addon scope: where an addon loads.
package su.plo.voice.api.addon;

public enum AddonLoaderScope { CLIENT }
