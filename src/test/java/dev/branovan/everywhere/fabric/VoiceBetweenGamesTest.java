package dev.branovan.everywhere.fabric;

import dev.branovan.everywhere.relay.Relay;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Games on one server with the relay stand-in on this machine: Alice and Bob stand 3 blocks apart,
 * Carol 60 blocks away, beyond the 48-block range, and Dave 3 blocks from Alice as a spectator.
 */
class VoiceBetweenGamesTest {
    @Test
    void nearbyPlayersTalkWhileTheirWorldHolds(@TempDir Path folder) throws Exception {
        try (Relay relay = Relay.start(0, 0, false)) {
            String control = relay.control().toString(), directory = "http://127.0.0.1:" + relay.port() + "/route";
            try (Game alice = new Game(folder.resolve("alice"), control, directory, "--name", "Alice", "--pos", "0,64,0",
                    "--peer", "Bob@3,64,0", "--peer", "Carol@60,64,0", "--peer", "Dave@0,64,3", "--spectator", "Dave");
                 Game bob = new Game(folder.resolve("bob"), control, directory, "--name", "Bob", "--pos", "3,64,0",
                         "--peer", "Alice@0,64,0", "--peer", "Carol@60,64,0", "--peer", "Dave@0,64,3", "--spectator", "Dave");
                 Game carol = new Game(folder.resolve("carol"), control, directory, "--name", "Carol", "--pos", "60,64,0",
                         "--peer", "Alice@0,64,0", "--peer", "Bob@3,64,0", "--peer", "Dave@0,64,3", "--spectator", "Dave");
                 Game dave = new Game(folder.resolve("dave"), control, directory, "--name", "Dave", "--pos", "0,64,3",
                         "--peer", "Alice@0,64,0", "--peer", "Bob@3,64,0", "--peer", "Carol@60,64,0", "--spectator", "Dave")) {
                alice.awaitStatus("Connected");
                bob.awaitStatus("Connected");
                carol.awaitStatus("Connected");
                dave.awaitStatus("Connected");
                alice.send("say hello");
                bob.await("[voice] Alice: hello (distance 16)");
                bob.send("say hi");
                alice.await("[voice] Bob: hi (distance 16)");
                // Spectator Dave, 3 blocks from Alice, is nobody's nearby player: he neither hears nor is heard.
                dave.send("say psst");
                Thread.sleep(2000);
                alice.printedNo("[voice] Dave");
                bob.printedNo("[voice] Dave");
                carol.printedNo("[voice]");
                dave.printedNo("[voice]");

                // A respawn keeps the session: still the first attempt.
                // Audio waits for the new level's first ready tick.
                alice.send("respawn");
                alice.awaitStatus("Connected");
                alice.send("say again");
                bob.await("[voice] Alice: again (distance 16)");
                alice.send("/everywhere debug");
                alice.await("[chat] [Everywhere] Connection trace: attempts=1,");

                // Another dimension restarts the session there, out of Bob's hearing.
                alice.send("world minecraft:the_nether");
                alice.awaitStatus("Connected");
                alice.send("say from the nether");
                Thread.sleep(2000);
                bob.printedNo("[voice] Alice");
            }
        }
    }

    @Test
    void relayLossShowsTheRetryAndReconnects(@TempDir Path folder) throws Exception {
        Relay relay = Relay.start(0, 0, false);
        int port = relay.port(), udpPort = relay.udpPort();
        try (Game alice = new Game(folder, relay.control().toString(), "", "--name", "Alice")) {
            alice.awaitStatus("Connected");
            relay.close();
            alice.awaitStatus("Retrying after a connection failure in ");
            relay = Relay.start(port, udpPort, false);
            alice.awaitStatus("Connected");
        } finally {
            relay.close();
        }
    }

    @Test
    void refusedVerificationFallsBackToAnUnverifiedJoin(@TempDir Path folder) throws Exception {
        // The relay answers a verified join with "Account verification failed"; the game joins again unverified.
        try (Relay relay = Relay.start(0, 0, true);
             Game alice = new Game(folder, relay.control().toString(), "", "--name", "Alice")) {
            alice.awaitStatus("Connected");
            alice.send("/everywhere settings", "screen");
            alice.await("  Account: not verified");
        }
    }
}
