// Stands in for Plasmo Voice's UDP client closed event: only its reasons.
package su.plo.voice.api.client.event.socket;

public final class UdpClientClosedEvent {
    public enum Reason { DISCONNECT }
}
