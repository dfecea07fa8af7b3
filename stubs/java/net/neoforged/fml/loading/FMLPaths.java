// Stands in for NeoForge's game paths: the game folder and its config folder, set by the loader at start.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return path; }

    // Resolves every path under the game folder and creates the folders.
    public static void loadAbsolutePaths(Path gameDir) throws IOException {
        for (FMLPaths value : values()) value.path = Files.createDirectories(gameDir.toAbsolutePath().normalize().resolve(value.relative));
    }
}
