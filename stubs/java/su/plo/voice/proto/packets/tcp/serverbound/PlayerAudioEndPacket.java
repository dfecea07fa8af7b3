// Stands in for Plasmo Voice's end-of-speech packet to the server.
package su.plo.voice.proto.packets.tcp.serverbound;

import su.plo.voice.proto.packets.Packet;

/**
 * Plain holder of sequence number, activation id and distance, with no serialization.
 */
public class PlayerAudioEndPacket implements Packet<Object> {
    private final long sequenceNumber;
    private final String activationId;
    private final short distance;

    public PlayerAudioEndPacket(long sequenceNumber, String activationId, short distance) {
        this.sequenceNumber = sequenceNumber;
        this.activationId = activationId;
        this.distance = distance;
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public String getActivationId() { return activationId; }
    public short getDistance() { return distance; }
}
