package dev.branovan.everywhere.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Learns the public endpoint of the TCP listener's own port: the relay answers GET /endpoint with
 * the address it sees, e.g. {"ip":"198.51.100.7","port":40123} when the listener is on 40123 behind
 * a NAT that keeps ports. The whole exchange gets 3 s after the 900 ms connect.
 */
final class TcpDiscovery {
    private TcpDiscovery() {}

    /** The port defaults to 443 for wss and 80 for ws; the answer may be loopback only for a probe at 127.0.0.1. */
    static InetSocketAddress lookup(TcpTransport transport, URI probe, SSLContext tls) throws IOException {
        boolean secure = "wss".equals(probe.getScheme()); String host = probe.getHost();
        int port = probe.getPort() != -1 ? probe.getPort() : secure ? 443 : 80;
        Socket socket = transport.openSocket(new InetSocketAddress(host, port), true);
        ScheduledFuture<?> deadline = transport.deadline(socket, 3000);
        try (Socket plain = socket) {
            Socket stream = plain;
            if (secure) {
                SSLSocket layered = (SSLSocket) (tls == null ? SSLContext.getDefault() : tls).getSocketFactory().createSocket(plain, host, port, true);
                // Sockets made by a factory check no host name unless asked to.
                SSLParameters parameters = layered.getSSLParameters(); parameters.setEndpointIdentificationAlgorithm("HTTPS"); layered.setSSLParameters(parameters);
                stream = layered;
            }
            stream.getOutputStream().write(("GET /endpoint HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            stream.getOutputStream().flush();
            InputStream input = stream.getInputStream(); String response = new String(input.readNBytes(8192), StandardCharsets.UTF_8);
            // The body follows the blank line; the relay sends it whole, not chunked.
            int body = response.indexOf("\r\n\r\n");
            if (!response.startsWith("HTTP/1.1 200 ") || body < 0) throw new IOException("TCP discovery response");
            return Endpoints.read(Wire.parse(response.substring(body + 4)), "127.0.0.1".equals(host));
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        finally { deadline.cancel(false); }
    }
}
