// Stands in for Plasmo Voice's packet, handled by a handler of type T.
package su.plo.voice.proto.packets;

public interface Packet<T> {}
