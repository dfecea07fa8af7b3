// Stands in for Minecraft's chat component: literal or translated text with appended parts, shown in English.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

// Translations come from the assets/<namespace>/lang/en_us.json files in the class path's folders; "%s" and
// "%1$s" take the arguments, e.g. "%s: %s" with "Enabled" and "ON" shows "Enabled: ON".
public class Component {
    private static Map<String, String> english;
    private final String text, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null, null); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args); }
    public static Component empty() { return literal(""); }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component append(String sibling) { return append(literal(sibling)); }

    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    // A missing key shows as the key itself, as the game does.
    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) return key;
        Object[] shown = new Object[args.length];
        for (int n = 0; n < args.length; n++) shown[n] = args[n] instanceof Component c ? c.getString() : String.valueOf(args[n]);
        try {
            return String.format(pattern, shown);
        } catch (RuntimeException badPattern) {
            return pattern;
        }
    }

    // Reads assets/*/lang/en_us.json from each class path folder.
    private static synchronized Map<String, String> language() {
        if (english == null) {
            Map<String, String> all = new HashMap<>();
            try {
                for (URL url : Collections.list(Component.class.getClassLoader().getResources("assets"))) {
                    if (!url.getProtocol().equals("file")) continue;
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()), 3)) {
                        for (Path file : files.filter(f -> f.endsWith(Path.of("lang", "en_us.json"))).toList()) {
                            all.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType()));
                        }
                    }
                }
            } catch (Exception unreadable) {
                throw new IllegalStateException("Cannot read the language files", unreadable);
            }
            english = all;
        }
        return english;
    }
}
