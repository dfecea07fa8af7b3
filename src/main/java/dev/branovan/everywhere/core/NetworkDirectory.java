package dev.branovan.everywhere.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import dev.branovan.everywhere.core.ConnectionTrace.Result;
import dev.branovan.everywhere.core.ConnectionTrace.Stage;

/**
 * Asks the room's directory which relay node to use. GET https://dir.example/route?room=abc (or
 * &room= after an existing query) answers {"control":"wss://node/voice","probes":[{"control":
 * "wss://node2/voice","udpPort":8766}]}; probes may be absent, and at most 4 are taken.
 */
public final class NetworkDirectory {
    public record Route(URI control, List<Probe> probes) {}
    public record Probe(URI control, int udpPort) {}
    /** Stops the background lookups; closing twice is harmless. */
    public interface Warmup extends AutoCloseable { @Override void close(); }

    private record Kept(Route route, long at) {}
    private static final Map<List<Object>, Kept> KEPT = new ConcurrentHashMap<>();

    private NetworkDirectory() {}

    /**
     * Directories are asked in order, at most 4: a failure, a status other than 200 or an invalid
     * answer moves on to the next, and the first valid answer wins. A kept answer under two
     * minutes old (see keepWarm) answers at once. Cancelling the future cancels the request in
     * flight.
     */
    public static CompletableFuture<Route> lookup(List<URI> directories, String room, ConnectionTrace trace) {
        Kept kept = KEPT.get(List.of(List.copyOf(directories), room));
        if (kept != null && System.nanoTime() - kept.at < TimeUnit.MINUTES.toNanos(2)) {
            trace.record(Stage.DIRECTORY, Result.RETAINED, -1, null, -1); return CompletableFuture.completedFuture(kept.route);
        }
        return fetch(directories, room, trace);
    }

    /** Repeats the room's lookup now and then about once a minute, keeping each answer for lookup. */
    public static Warmup keepWarm(List<URI> directories, String room) {
        List<Object> key = List.of(List.copyOf(directories), room);
        Thread thread = RuntimeCompat.start("everywhere-directory-warmup", () -> {
            try {
                while (true) {
                    // A failed round keeps nothing new, so the last answer simply ages out.
                    CompletableFuture<Route> next = fetch(directories, room, new ConnectionTrace());
                    try { KEPT.put(key, new Kept(next.get(), System.nanoTime())); } catch (ExecutionException failed) {} finally { next.cancel(true); }
                    Thread.sleep(60_000);
                }
            } catch (InterruptedException closed) {}
        });
        return thread::interrupt;
    }

    private static CompletableFuture<Route> fetch(List<URI> directories, String room, ConnectionTrace trace) {
        CompletableFuture<Route> result = new CompletableFuture<>();
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
        List<TlsFallback> opened = new CopyOnWriteArrayList<>();
        // Closing a TlsFallback cancels its request, so completing or cancelling the result ends
        // whatever is still in flight.
        result.whenComplete((route, error) -> { opened.forEach(TlsFallback::close); RuntimeCompat.shutdown(http); });
        ask(directories.subList(0, Math.min(4, directories.size())), 0, room, trace, http, opened, result, null);
        return result;
    }

    private static void ask(List<URI> directories, int index, String room, ConnectionTrace trace, HttpClient http,
                            List<TlsFallback> opened, CompletableFuture<Route> result, Throwable last) {
        if (index == directories.size()) { result.completeExceptionally(new IOException("No directory answered", last)); return; }
        String stage = "DIRECTORY_" + (index + 1); long started = System.nanoTime();
        trace.record(Stage.valueOf(stage), Result.START, -1, null, -1);
        TlsFallback fallback = new TlsFallback(http, trace, Stage.valueOf(stage + "_TLS")); opened.add(fallback);
        if (result.isDone()) { fallback.close(); return; }
        URI uri = directories.get(index);
        CompletableFuture<HttpResponse<String>> request;
        try {
            request = fallback.get(HttpRequest.newBuilder(URI.create(uri + (uri.getRawQuery() == null ? "?" : "&") + "room=" + URLEncoder.encode(room, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(6)).header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (RuntimeException error) { request = CompletableFuture.failedFuture(error); }
        request.thenApply(response -> {
            if (response.statusCode() != 200) {
                trace.record(Stage.valueOf(stage + "_HTTP"), Result.FAILED, elapsed(started), null, response.statusCode());
                throw new CompletionException(new IOException("Directory HTTP status"));
            }
            return read(response.body());
        }).whenComplete((route, error) -> {
            if (error == null) { trace.record(Stage.valueOf(stage), Result.SUCCESS, elapsed(started), null, -1); result.complete(route); return; }
            trace.record(Stage.valueOf(stage), result.isCancelled() ? Result.CANCELLED : Result.FAILED, elapsed(started), error, -1);
            if (!result.isDone()) ask(directories, index + 1, room, trace, http, opened, result, error);
        });
    }

    /** Any missing or malformed field makes the whole answer invalid. */
    private static Route read(String body) {
        JsonObject json = Wire.parse(body); List<Probe> probes = new ArrayList<>();
        if (json.has("probes")) for (JsonElement element : json.getAsJsonArray("probes")) {
            if (probes.size() == 4) break;
            JsonObject probe = element.getAsJsonObject(); int port = probe.get("udpPort").getAsInt();
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Probe port");
            probes.add(new Probe(control(probe), port));
        }
        return new Route(control(json), List.copyOf(probes));
    }

    /** Only ws or wss with a host: "wss://node/voice" passes, "https://node/voice" and "wss:///voice" do not. */
    private static URI control(JsonObject json) {
        URI uri = URI.create(Wire.string(json, "control", 512));
        if (!Set.of("ws", "wss").contains(String.valueOf(uri.getScheme())) || uri.getHost() == null) throw new IllegalArgumentException("Control URI");
        return uri;
    }

    private static long elapsed(long started) { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started); }
}
