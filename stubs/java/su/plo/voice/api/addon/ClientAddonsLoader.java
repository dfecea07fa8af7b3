// Stands in for Plasmo Voice's client addon loader: checks an addon's @Addon and logs it as loaded.
package su.plo.voice.api.addon;

import org.slf4j.LoggerFactory;

import su.plo.voice.api.addon.annotation.Addon;

public final class ClientAddonsLoader {
    public static final ClientAddonsLoader INSTANCE = new ClientAddonsLoader();

    public void load(Object addon) {
        Addon info = addon.getClass().getAnnotation(Addon.class);
        if (info == null) throw new IllegalArgumentException("Not an addon: " + addon.getClass().getName());
        LoggerFactory.getLogger("PlasmoVoice").info("Addon {} {} loaded", info.id(), info.version());
    }
}
