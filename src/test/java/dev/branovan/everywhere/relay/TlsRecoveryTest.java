/*
 * Builds a self-signed EC keystore with keytool in a temporary folder and trusts it through PKIX.
 * It then starts a TLS Relay on loopback with that keystore. A client connects with the matching
 * SSLContext and must report "TLS-record-split" as its control transport.
 */
package dev.branovan.everywhere.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.branovan.everywhere.core.VoiceClient;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A relay that closes every connection whose first TLS record holds a whole ClientHello. */
@Timeout(60)
class TlsRecoveryTest {
    @Test void cutHandshakeRecoversBySplittingTheHello(@TempDir Path folder) throws Exception {
        Path keystore = folder.resolve("relay.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keystore.toString(),
                "-storepass", "secret", "-alias", "relay", "-keyalg", "EC", "-dname", "CN=relay", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The trust store is the same keystore, so the relay's self-signed certificate is what the
        // client trusts.
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX"); trust.init(KeyStore.getInstance(keystore.toFile(), "secret".toCharArray()));
        // With no key managers, the client presents no certificate of its own.
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(null, trust.getTrustManagers(), null);
        try (Relay relay = Relay.start("127.0.0.1", 0, 0, false, keystore, "secret", true)) {
            UUID player = UUID.randomUUID();
            VoiceClient voice = new VoiceClient(relay.control(), tls, new VoiceClient.Identity(player, "Alice", player, "Alice", "room", "minecraft:overworld"),
                    false, false, challenge -> CompletableFuture.completedFuture(false), new VoiceClient.Listener() {});
            voice.connect().get(30, TimeUnit.SECONDS);
            // The relay's welcome may come before the recovered socket's own completion is noted.
            for (int n = 0; n < 50 && voice.controlTransport().equals("normal"); n++) Thread.sleep(100);
            assertEquals("TLS-record-split", voice.controlTransport());
            voice.close();
        }
    }
}
