/*
 * Starts the host Launcher in a separate JVM on this test's class path, sends it commands on stdin
 * and collects stdout lines into a queue that the waiting methods read. A daemon thread fills the
 * queue. The config written before launch enables the mod with the direct and UDP paths, the given
 * relay and directory, and no backup directories. stderr goes to stderr.txt, which every failure
 * message quotes.
 */
package dev.branovan.everywhere.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One launcher run as a player runs it: typed lines in, printed lines out. The game folder gets a
 * config file that points the mod at the given relay and directory on this machine.
 */
final class Game implements AutoCloseable {
    private final Path folder;
    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    Game(Path folder, String relay, String directory, String... args) throws Exception {
        this.folder = folder;
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/plasmo-everywhere.json"), "{\"enabled\":true,\"direct\":true,\"udp\":true,"
                + "\"relay\":\"" + relay + "\",\"directory\":\"" + directory + "\",\"backupDirectories\":[]}");
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "dev.branovan.everywhere.host.Launcher",
                "--gamedir", folder.toString(), "--server", "127.0.0.1:25565"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(folder.resolve("stderr.txt").toFile()).start();
        // Autoflush makes each println reach the game at once.
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(output::add));
        // A daemon thread, so a game that never closes its output does not keep the test JVM
        // running.
        reader.setDaemon(true);
        reader.start();
    }

    void send(String... lines) {
        for (String line : lines) input.println(line);
    }

    // Skips lines until one starts with the expected text.
    void await(String expected) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Each poll waits only for the time left before one 30-second deadline, so skipped lines
        // never extend the wait, and a null from poll ends the loop.
        for (String line; (line = output.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) {
            if (line.startsWith(expected)) return;
        }
        fail("No \"" + expected + "\" from the game; its log: " + Files.readString(folder.resolve("stderr.txt")));
    }

    // Asks for the status every second until it starts with the expected text.
    void awaitStatus(String expected) throws Exception {
        // Up to 30 rounds, each sending /everywhere and reading until one second passes with no
        // line; a game that keeps printing stretches a round.
        for (int n = 0; n < 30; n++) {
            send("/everywhere");
            String line;
            while ((line = output.poll(1, TimeUnit.SECONDS)) != null) {
                if (line.startsWith("[chat] [Everywhere] " + expected)) return;
            }
        }
        fail("The status never showed \"" + expected + "\"; the game's log: " + Files.readString(folder.resolve("stderr.txt")));
    }

    // Nothing printed so far starts with the text.
    void printedNo(String text) {
        List<String> lines = new ArrayList<>();
        // drainTo takes only the lines already queued, without waiting, and removes them, so later
        // awaits never see those lines.
        output.drainTo(lines);
        assertFalse(lines.stream().anyMatch(line -> line.startsWith(text)), () -> "Unexpected \"" + text + "\" in " + lines);
    }

    @Override
    public void close() throws Exception {
        send("quit");
        // Gives the quit command 20 seconds before killing the process.
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
