// Stands in for Plasmo Voice's client addon loader: keeps each loaded addon by its @Addon id.
package su.plo.voice.api.addon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

import su.plo.voice.api.addon.annotation.Addon;

public final class ClientAddonsLoader {
    public static final ClientAddonsLoader INSTANCE = new ClientAddonsLoader();
    private final Map<String, Object> addons = new ConcurrentHashMap<>();

    public void load(Object addon) {
        Addon info = addon.getClass().getAnnotation(Addon.class);
        if (info == null) throw new IllegalArgumentException("Not an addon: " + addon.getClass().getName());
        addons.put(info.id(), addon);
        LoggerFactory.getLogger("PlasmoVoice").info("Addon {} {} loaded", info.id(), info.version());
    }
}
