/*
 * The tests share one Game and run by their Order values, so each one starts from the state the
 * previous one left. The sequence is: status; turning the mod off and on, with each change saved
 * to the config file; the settings screen, reached three ways; the diagnostic report; and last,
 * native voice. Every check matches a line by its prefix through Game.await, which skips unrelated
 * lines.
 */
package dev.branovan.everywhere.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as a player does, one game for all the tests in order, and reads what it
 * prints. The relay is a closed port on 127.0.0.1 and no directory is set, so the session never
 * connects and nothing leaves this machine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameLaunchTest {
    @TempDir
    static Path gameDir;
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        int closedPort;
        // Binds port 0 to get a free loopback port, then closes it at once, leaving a port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        game = new Game(gameDir, "ws://127.0.0.1:" + closedPort + "/voice", "", "--name", "Alice");
    }

    @AfterAll
    static void quit() throws Exception {
        game.close();
    }

    private static void send(String... lines) {
        game.send(lines);
    }

    private static void await(String expected) throws Exception {
        game.await(expected);
    }

    /**
     * Parses the file again on each call, so assertions see what the game last wrote.
     */
    private static JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve(file))).getAsJsonObject();
    }

    @Test
    @Order(1)
    void loadsAndAnswersStatus() throws Exception {
        send("/everywhere");
        // The first 5 seconds after login the mod waits to see whether the server has voice.
        await("[chat] [Everywhere] Checking the server for voice · No voice paths");
    }

    @Test
    @Order(2)
    void offAndOnPersistInConfig() throws Exception {
        send("/everywhere off");
        await("[chat] [Everywhere] Off");
        // The file is read only after the Off line, so the game must save before it prints that
        // line.
        assertEquals(false, json("config/plasmo-everywhere.json").get("enabled").getAsBoolean());
        send("/everywhere on");
        // Turning back on shows Waiting, not the check for server voice seen in the first test.
        await("[chat] [Everywhere] Waiting");
        assertEquals(true, json("config/plasmo-everywhere.json").get("enabled").getAsBoolean());
    }

    @Test
    @Order(3)
    void settingsScreenOpensFromCommandKeyAndPauseMenuAndActs() throws Exception {
        // screen makes the launcher print the open screen: its title, then indented lines such as
        // status text and bracketed buttons.
        send("/everywhere settings", "screen");
        await("screen: Plasmo Everywhere");
        send("click Enabled: ON", "screen");
        await("  Off");
        await("  [Enabled: OFF]");
        // Clicking again turns the mod back on, and esc closes the screen, so the later tests
        // start with the mod enabled.
        send("click Enabled: OFF", "esc", "screen");
        await("no screen");
        assertEquals(true, json("config/plasmo-everywhere.json").get("enabled").getAsBoolean());

        // key settings opens the same screen from a key binding.
        send("key settings", "screen");
        await("screen: Plasmo Everywhere");
        // The pause menu gains an Everywhere button, which the next await finds among its listed
        // buttons.
        send("esc", "pause", "screen");
        await("  [Everywhere]");
        // Done returns to the pause menu the settings were opened from.
        send("click Everywhere", "screen");
        await("screen: Plasmo Everywhere");
        send("click Done", "screen");
        await("screen: Game Menu");
        send("esc");
    }

    @Test
    @Order(4)
    void reportIsWritten() throws Exception {
        send("/everywhere report");
        await("[chat] [Everywhere] Diagnostic report saved to logs/plasmo-everywhere/diagnostic-report.json");
        JsonObject report = json("logs/plasmo-everywhere/diagnostic-report.json");
        // The expected version is fixed here and must match the running mod's version string.
        assertEquals("1.0.0-beta.3", report.getAsJsonObject("versions").get("plasmo_everywhere").getAsString());
        assertTrue(report.has("timeline"));
        // The connection log holds JSON entries with a stage field, and a LIFECYCLE entry must be
        // there by now.
        assertTrue(Files.readString(gameDir.resolve("logs/plasmo-everywhere/connection.log")).contains("\"stage\":\"LIFECYCLE\""));
    }

    @Test
    @Order(5)
    void nativeVoiceMakesTheModStepAside() throws Exception {
        // The connection line is awaited before the status line, so both must print in that order.
        send("native", "/everywhere");
        // Plasmo Voice's own connection wins over the mod's bridge.
        await("> server connection: NativeServerConnection");
        await("[chat] [Everywhere] The server has its own voice · No voice paths");
    }
}
