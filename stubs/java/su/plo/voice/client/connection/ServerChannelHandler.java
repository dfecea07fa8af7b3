// Stands in for Plasmo Voice's client handler of the ConnectionPacket a server with its own Plasmo Voice sends.
package su.plo.voice.client.connection;

import org.slf4j.LoggerFactory;

import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;

public class ServerChannelHandler {
    public void handle(ConnectionPacket packet) { LoggerFactory.getLogger("PlasmoVoice").info("The server has Plasmo Voice"); }
}
