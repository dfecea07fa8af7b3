package dev.branovan.everywhere.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

final class TlsFragmentProxy implements AutoCloseable {
    private final String host;
    private final String authority;
    private final int port;
    private final ServerSocket listener = new ServerSocket();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Semaphore slots = new Semaphore(4);
    private final ExecutorService tasks = RuntimeCompat.workers("everywhere-tls-proxy", 9);
    private final AtomicBoolean closed = new AtomicBoolean();

    TlsFragmentProxy(URI target) throws IOException {
        if (!Set.of("https", "wss").contains(target.getScheme())
                || target.getHost() == null
                || target.getUserInfo() != null)
            throw new IllegalArgumentException("TLS target required");
        String name = target.getHost();
        host = name.startsWith("[")
                ? name.substring(1, name.length() - 1)
                : name;
        port = target.getPort() == -1 ? 443 : target.getPort();
        if (port < 1 || port > 65535)
            throw new IllegalArgumentException("TLS target port");
        authority = (host.contains(":") ? "[" + host + "]" : host)
                + ":" + port;
        try {
            listener.bind(new InetSocketAddress("127.0.0.1", 0), 4);
            tasks.execute(this::accept);
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    InetSocketAddress address() {
        return (InetSocketAddress) listener.getLocalSocketAddress();
    }

    private void accept() {
        while (!closed.get()) {
            try {
                Socket socket = listener.accept();
                if (!slots.tryAcquire()) { socket.close(); continue; }
                sockets.add(socket);
                try {
                    tasks.execute(() -> serve(socket));
                } catch (RejectedExecutionException error) {
                    sockets.remove(socket);
                    socket.close();
                    slots.release();
                }
            } catch (IOException error) {
                if (!closed.get()) close();
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = new Socket();
        sockets.add(upstream);
        try (client; upstream) {
            if (closed.get()) return;
            client.setSoTimeout(8_000);
            client.setTcpNoDelay(true);
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            String[] lines = readHeader(input).split("\r\n");
            if (!lines[0].equalsIgnoreCase(
                    "CONNECT " + authority + " HTTP/1.1")) {
                output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            upstream.connect(new InetSocketAddress(host, port), 8_000);
            upstream.setTcpNoDelay(true);
            output.write("HTTP/1.1 200 Connection Established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            output.flush();
            byte[] first = readRecord(input);
            upstream.getOutputStream().write(fragment(first));
            upstream.getOutputStream().flush();
            client.setSoTimeout(0);
            Future<?> returning = tasks.submit(() ->
                    pump(upstream, client));
            try { pump(client, upstream); }
            finally {
                closeSocket(upstream);
                closeSocket(client);
                returning.cancel(true);
            }
        } catch (IOException | RuntimeException ignored) {
            // A failed tunnel only ends this connection.
        } finally {
            sockets.remove(client);
            sockets.remove(upstream);
            slots.release();
        }
    }

    private static void pump(Socket source, Socket target) {
        try { source.getInputStream().transferTo(target.getOutputStream()); }
        catch (IOException ignored) {}
        finally { closeSocket(source); closeSocket(target); }
    }

    private static String readHeader(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] end = {13, 10, 13, 10};
        int match = 0;
        while (match < 4) {
            int next = input.read();
            if (next < 0 || bytes.size() >= 4096)
                throw new IOException("CONNECT header limit");
            bytes.write(next);
            match = next == end[match] ? match + 1
                    : next == 13 ? 1 : 0;
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    static byte[] readRecord(InputStream input) throws IOException {
        byte[] header = input.readNBytes(5);
        if (header.length != 5 || header[0] != 22 || header[1] != 3)
            throw new IOException("ClientHello required");
        int size = u16(header, 3);
        if (size < 4 || size > 16_384)
            throw new IOException("ClientHello record limit");
        byte[] body = input.readNBytes(size);
        if (body.length != size || body[0] != 1)
            throw new IOException("ClientHello required");
        ByteArrayOutputStream record = new ByteArrayOutputStream(5 + size);
        record.writeBytes(header);
        record.writeBytes(body);
        return record.toByteArray();
    }

    static byte[] fragment(byte[] record) throws IOException {
        if (record.length < 9 || record[0] != 22 || record[1] != 3
                || record[5] != 1 || u16(record, 3) != record.length - 5
                || record.length > 5 + 16_384)
            throw new IOException("Invalid ClientHello record");
        int split = sniMiddle(record);
        ByteArrayOutputStream result = new ByteArrayOutputStream(
                record.length + 5);
        writePart(result, record, 5, split - 5);
        writePart(result, record, split, record.length - split);
        return result.toByteArray();
    }

    private static void writePart(ByteArrayOutputStream output, byte[] record,
                                  int start, int size) {
        output.write(record[0]); output.write(record[1]);
        output.write(record[2]); output.write(size >>> 8);
        output.write(size);
        output.write(record, start, size);
    }

    private static int sniMiddle(byte[] b) {
        try {
            int handshake = ((b[6] & 255) << 16) | u16(b, 7);
            if (handshake != b.length - 9) return 6;
            int p = 5 + 4 + 34;
            p += 1 + (b[p] & 255);
            p += 2 + u16(b, p);
            p += 1 + (b[p] & 255);
            int end = p + 2 + u16(b, p);
            p += 2;
            if (end != b.length) return 6;
            while (p + 4 <= end) {
                int type = u16(b, p);
                int size = u16(b, p + 2);
                p += 4;
                if (p + size > end) return 6;
                if (type == 0 && size >= 5 && u16(b, p) == size - 2) {
                    int nameEnd = p + size;
                    for (int name = p + 2; name + 3 <= nameEnd;) {
                        int kind = b[name] & 255;
                        int nameSize = u16(b, name + 1);
                        name += 3;
                        if (name + nameSize > nameEnd) return 6;
                        if (kind == 0 && nameSize > 1)
                            return name + nameSize / 2;
                        name += nameSize;
                    }
                }
                p += size;
            }
        } catch (IndexOutOfBoundsException ignored) {}
        return 6;
    }

    private static int u16(byte[] b, int p) {
        return ((b[p] & 255) << 8) | (b[p + 1] & 255);
    }

    private static void closeSocket(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }

    @Override public synchronized void close() {
        if (!closed.compareAndSet(false, true)) return;
        try { listener.close(); } catch (IOException ignored) {}
        sockets.forEach(TlsFragmentProxy::closeSocket);
        tasks.shutdownNow();
    }
}
