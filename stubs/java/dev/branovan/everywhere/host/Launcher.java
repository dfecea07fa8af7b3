// Stands in for the game's start and the mod loader's part of it: mixins, the mod, events, ticks, typed lines.
//
// Applies the mod's mixins, loads the mod its META-INF/neoforge.mods.toml names, joins a server given on the
// command line, posts the events the game posts, ticks 20 times a second and takes typed lines on stdin:
//
//   java -cp "target/classes:$(cat target/classpath.txt)" dev.branovan.everywhere.host.Launcher \
//     --gamedir run/a --name Alice --server localhost:25565 --pos 0,64,0 --peer Bob@3,64,0
//
// --dimension sets the first level's (minecraft:overworld by default); one --peer per other player in the level;
// one --spectator NAME per player (this one or a peer) in spectator mode.
//
// Typed lines: /everywhere ... | key settings | pause | screen | click <label> | esc | say <text> | respawn |
// world <dimension> | native | leave | quit. End of input quits too.
package dev.branovan.everywhere.host;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.biome.BiomeManager;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import su.plo.voice.client.ModVoiceClient;
import su.plo.voice.client.connection.ServerChannelHandler;
import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;

public final class Launcher {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    // Mixin is started before any game or mod class is touched; the game then runs in the class loader it
    // answers, so the mixins apply to the game's classes.
    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        ClassLoader game = MixinHost.start(toml("config"));
        Class.forName(Launcher.class.getName() + "$Client", true, game).getMethod("run", String[].class).invoke(null, (Object) args);
        System.exit(0);
    }

    // The first `key = "value"` of the mod's toml.
    static String toml(String key) throws Exception {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(Files.readString(tomlPath()));
        if (!m.find()) throw new IllegalStateException(MODS_TOML + " has no " + key);
        return m.group(1);
    }

    static Path tomlPath() throws Exception {
        return Path.of(Launcher.class.getClassLoader().getResource(MODS_TOML).toURI());
    }

    public static final class Client {
        private static final Object EOF = new Object();
        private final Map<String, List<String>> flags;
        private final BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        private final List<KeyMapping> keys = new ArrayList<>();
        private final String name, server;
        private final long biomeSeed;
        private Minecraft mc;

        private Client(String[] args) {
            flags = new HashMap<>();
            for (int n = 0; n + 1 < args.length; n += 2) flags.computeIfAbsent(args[n], k -> new ArrayList<>()).add(args[n + 1]);
            name = flag("--name", "Player");
            server = flag("--server", "localhost:25565");
            // The world's biome zoom seed: every client of one server address gets the same.
            biomeSeed = UUID.nameUUIDFromBytes(server.toLowerCase().getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        }

        public static void run(String[] args) throws Exception {
            new Client(args).play();
        }

        private String flag(String flag, String fallback) {
            return flags.getOrDefault(flag, List.of(fallback)).get(0);
        }

        private void play() throws Exception {
            Path gameDir = Path.of(flag("--gamedir", "run"));
            FMLPaths.loadAbsolutePaths(gameDir);
            // Runs stay on this machine: without a config file the mod would write its defaults, which name the
            // real service, so the game folder must hold one that points at the relay stand-in (see the README).
            Path config = FMLPaths.CONFIGDIR.get().resolve("plasmo-everywhere.json");
            if (!Files.exists(config)) {
                System.err.println("Write " + config + " first: see the README's Start section");
                System.exit(2);
            }
            String modId = toml("modId");
            ModList.get().add(modId, toml("version"));
            ModList.get().add("minecraft", "26.3");
            ModList.get().add("neoforge", "26.3.0");
            ModList.get().add("plasmovoice", "2.1.5");
            // The sign-in service is not rebuilt: a join with an access token is accepted.
            mc = new Minecraft(FMLPaths.GAMEDIR.get().toFile(), new User(name, offlineUuid(name), UUID.randomUUID().toString().replace("-", "")),
                    new Minecraft.Services((profile, token, serverId) -> {
                        if (token == null || token.isEmpty()) throw new AuthenticationException("No access token");
                    }));
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            findMod(modId).getConstructor(IEventBus.class).newInstance(modBus);
            modBus.post(new RegisterKeyMappingsEvent(keys));
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));

            mc.joinServer(new ServerData(server), new ClientPacketListener());
            enterLevel(flag("--dimension", "minecraft:overworld"));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            System.out.println("> joined " + server + " as " + name + " in " + mc.level.dimension());

            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                    // Unreadable input ends it like end of input.
                }
                lines.add(EOF);
            }, "stdin");
            reader.setDaemon(true);
            reader.start();

            // Each tick runs the queued client tasks, then one typed line (so what a line opens or queues is
            // there for the next line), then posts the tick event.
            for (long next = System.nanoTime(); ; next += TimeUnit.MILLISECONDS.toNanos(50)) {
                mc.runTasks();
                Object line = lines.poll();
                if (line == EOF || line != null && !handle(((String) line).trim())) {
                    NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
                    return;
                }
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                TimeUnit.NANOSECONDS.sleep(next - System.nanoTime());
            }
        }

        // The class of the mod id's @Mod, found in the class path folder that holds the mod's toml.
        private static Class<?> findMod(String modId) throws Exception {
            Path root = tomlPath().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                    String className = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                    Class<?> candidate = Class.forName(className, false, Client.class.getClassLoader());
                    Mod mod = candidate.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) return candidate;
                }
            }
            throw new IllegalStateException("No @Mod(\"" + modId + "\") under " + root);
        }

        private static UUID offlineUuid(String name) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        // Entity ids come from the name, so every client of the server gives a player the same id.
        private static int entityId(String name) {
            return name.hashCode() & 0x7fffffff;
        }

        private static double[] position(String text) {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
        }

        // A new level with a new local player and the --peer players, replacing the current one through setLevel.
        private void enterLevel(String dimension) {
            double[] at = position(flag("--pos", "0,64,0"));
            List<String> spectators = flags.getOrDefault("--spectator", List.of());
            LocalPlayer self = new LocalPlayer(entityId(name), new GameProfile(offlineUuid(name), name), at[0], at[1], at[2], spectators.contains(name));
            List<AbstractClientPlayer> players = new ArrayList<>(List.of(self));
            for (String peer : flags.getOrDefault("--peer", List.of())) {
                String[] parts = peer.split("@", 2);
                double[] p = position(parts[1]);
                players.add(new RemotePlayer(entityId(parts[0]), new GameProfile(offlineUuid(parts[0]), parts[0]), p[0], p[1], p[2], spectators.contains(parts[0])));
            }
            mc.setLevel(new ClientLevel(dimension, new BiomeManager(biomeSeed), players));
            mc.player = self;
        }

        // Answers false for quit.
        private boolean handle(String line) {
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            Screen screen = mc.gui.screen();
            switch (words[0]) {
                case "" -> { }
                case "key" -> keys.stream().filter(k -> k.getName().endsWith("." + rest)).findFirst()
                        .ifPresentOrElse(KeyMapping::click, () -> System.out.println("> no key " + rest));
                case "pause" -> mc.gui.setScreen(new PauseScreen(true));
                case "screen" -> printScreen(screen);
                case "click" -> (screen == null ? List.<AbstractWidget>of() : screen.children()).stream()
                        .filter(w -> w instanceof Button && w.getMessage().getString().equalsIgnoreCase(rest)).findFirst()
                        .ifPresentOrElse(w -> ((Button) w).press(), () -> System.out.println("> no button " + rest));
                case "esc" -> {
                    if (screen != null) screen.onClose();
                }
                case "say" -> {
                    if (!ModVoiceClient.INSTANCE.getAudioCapture().speak(rest)) System.out.println("> no voice connection");
                }
                case "respawn" -> enterLevel(mc.level.dimension());
                case "world" -> enterLevel(rest);
                case "native" -> {
                    // The mod steps aside, and Plasmo Voice's getter answers its own connection, not the mod's bridge.
                    new ServerChannelHandler().handle(new ConnectionPacket());
                    System.out.println("> server connection: " + ModVoiceClient.INSTANCE.getServerConnection().map(c -> c.getClass().getSimpleName()).orElse("none"));
                }
                case "leave" -> {
                    NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                    mc.clearLevel();
                }
                case "quit" -> {
                    return false;
                }
                default -> {
                    if (!line.startsWith("/")) {
                        System.out.println("> unknown line; try /everywhere, key settings, pause, screen, click <label>, esc, say <text>, respawn, world <dimension>, native, leave, quit");
                    } else {
                        try {
                            dispatcher.execute(line.substring(1), new CommandSourceStack());
                        } catch (IllegalArgumentException unknown) {
                            System.out.println("[chat] " + unknown.getMessage());
                        }
                    }
                }
            }
            return true;
        }

        // The screen's title, the texts it draws and its buttons' labels in brackets.
        private static void printScreen(Screen screen) {
            if (screen == null) {
                System.out.println("no screen");
                return;
            }
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, 0, 0, 0);
            StringBuilder out = new StringBuilder("screen: " + screen.getTitle().getString());
            graphics.texts.stream().filter(text -> !text.isBlank()).forEach(text -> out.append("\n  ").append(text));
            screen.children().forEach(w -> out.append("\n  [").append(w.getMessage().getString()).append(']'));
            System.out.println(out);
        }
    }
}
