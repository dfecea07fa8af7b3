// Stands in for Plasmo Voice's audio frame from a source to the player.
package su.plo.voice.proto.packets.udp.clientbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public class SourceAudioPacket implements Packet<Object> {
    private final byte[] data;
    private final short distance;

    public SourceAudioPacket(long sequenceNumber, byte sourceState, byte[] data, UUID sourceId, short distance) {
        this.data = data;
        this.distance = distance;
    }

    public byte[] getData() { return data; }
    public short getDistance() { return distance; }
}
