// Stands in for Minecraft's client: the level, player, server, sign-in, screen holder and client-thread task queue.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public ClientLevel level;
    public LocalPlayer player;
    private final User user;
    private final Services services;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public record Services(MinecraftSessionService sessionService) {}

    public Minecraft(File gameDirectory, User user, Services services) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.services = services;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public User getUser() { return user; }
    public Services services() { return services; }
    public ServerData getCurrentServer() { return currentServer; }
    public ClientPacketListener getConnection() { return connection; }

    // Any thread may queue a task; the client thread runs the queue at the start of each tick.
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    // Joining a server: its address and the connection the level and player belong to.
    public void joinServer(ServerData server, ClientPacketListener listener) {
        currentServer = server;
        connection = listener;
    }

    // Replaces the client's level (login, respawn, dimension change).
    public void setLevel(ClientLevel next) { level = next; }

    // Leaving the server clears the level, the player and the server.
    public void clearLevel() {
        gui.setScreen(null);
        level = null;
        player = null;
        currentServer = null;
        connection = null;
    }
}
