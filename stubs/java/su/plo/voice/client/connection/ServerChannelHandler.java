// Stands in for Plasmo Voice's client handler of a voice server's packets; a server with Plasmo Voice of its
// own sends a ConnectionPacket on join.
package su.plo.voice.client.connection;

import org.slf4j.LoggerFactory;

import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;

public class ServerChannelHandler {
    public void handle(ConnectionPacket packet) { LoggerFactory.getLogger("PlasmoVoice").info("The server has Plasmo Voice"); }
}
