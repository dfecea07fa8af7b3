// Stands in for Plasmo Voice's client handler of the ConnectionPacket a server with its own Plasmo Voice sends.
package su.plo.voice.client.connection;

import java.net.InetSocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.slf4j.LoggerFactory;

import su.plo.voice.client.ModVoiceClient;
import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;

public class ServerChannelHandler {
    // The client gets its own connection to the server it plays on, e.g. localhost:25565.
    public void handle(ConnectionPacket packet) {
        ServerAddress server = ServerAddress.parseString(Minecraft.getInstance().getCurrentServer().ip);
        ModVoiceClient.INSTANCE.setServerConnection(new NativeServerConnection(InetSocketAddress.createUnresolved(server.getHost(), server.getPort())));
        LoggerFactory.getLogger("PlasmoVoice").info("The server has Plasmo Voice");
    }
}
