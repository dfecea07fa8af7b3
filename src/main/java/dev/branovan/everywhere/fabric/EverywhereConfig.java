/*
 * Holds the settings stored as plasmo-everywhere.json in the game's config folder, serialized
 * field by field with Wire.GSON. load reads and checks that file and falls back to defaults on any
 * problem. directoryUris turns the directory settings into an ordered, de-duplicated URI list.
 */
package dev.branovan.everywhere.fabric;

import dev.branovan.everywhere.core.Wire;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.neoforged.fml.loading.FMLPaths;

final class EverywhereConfig {
    static final String DEFAULT_DIRECTORY = "https://203.0.113.10/route";
    boolean enabled = true;
    boolean direct = true;
    boolean udp = true;
    String relay = "wss://203.0.113.10/voice";
    String directory = DEFAULT_DIRECTORY;
    List<String> backupDirectories = List.of("https://203.0.113.20/route");

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("plasmo-everywhere.json");
    }

    static EverywhereConfig load() {
        try {
            if (Files.exists(path())) {
                // A file over 8 KiB, unparseable JSON, an empty document or a missing relay all
                // lead to the defaults below.
                if (Files.size(path()) > 8192) throw new IllegalArgumentException("Config too large");
                final var config = Wire.GSON.fromJson(Files.readString(path()), EverywhereConfig.class);
                if (config == null || config.relay == null) throw new IllegalArgumentException("Config empty");
                return config;
            }
        } catch (Exception e) {
            EverywhereMod.LOG.warn("Cannot read Everywhere config; using defaults");
        }
        // Reached both when no file exists and after a read failure; either way the defaults are
        // saved, replacing any existing file.
        final var config = new EverywhereConfig();
        config.save();
        return config;
    }

    /// Returns the configured directory; the default directory also gains up to three backup directories.
    List<URI> directoryUris() {
        if (directory == null || directory.isBlank()) return List.of();
        final var urls = new LinkedHashSet<URI>();
        urls.add(URI.create(directory));
        // LinkedHashSet keeps the configured directory first and drops duplicates. Null and blank
        // backups are skipped before the limit of three, and a malformed entry makes URI.create
        // throw.
        if (DEFAULT_DIRECTORY.equals(directory) && backupDirectories != null) {
            backupDirectories.stream().filter(Objects::nonNull).filter(s -> !s.isBlank())
                    .limit(3).map(URI::create).forEach(urls::add);
        }
        return List.copyOf(urls);
    }

    void save() {
        try {
            Files.writeString(path(), Wire.GSON.toJson(this));
        } catch (Exception e) {
            EverywhereMod.LOG.warn("Cannot save Everywhere config");
        }
    }
}
