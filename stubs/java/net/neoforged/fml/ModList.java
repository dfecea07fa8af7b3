// Stands in for NeoForge's list of loaded mods: each mod id with its version.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() { return INSTANCE; }

    /**
     * NeoForge's ModList has no add, because its loader fills the list from the mod files.
     */
    public void add(String modId, String version) { mods.put(modId, new ModContainer(new ModInfo(version))); }

    public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public static class ModContainer {
        private final ModInfo info;
        ModContainer(ModInfo info) { this.info = info; }
        public ModInfo getModInfo() { return info; }
    }

    public static class ModInfo {
        private final String version;
        ModInfo(String version) { this.version = version; }
        public String getVersion() { return version; }
    }
}
