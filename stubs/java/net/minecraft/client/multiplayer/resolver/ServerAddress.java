// Stands in for Minecraft's server address parser: "host" or "host:port", port 25565 by default.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            try {
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            } catch (NumberFormatException notPort) {
                // Falls through to the default port.
            }
        }
        return new ServerAddress(text, 25565);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
