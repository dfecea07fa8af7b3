// Stands in for Minecraft's client GUI holder: the open screen and the HUD's chat, which prints each message.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    // The GUI-scaled size of a 1280x720 window at scale 3.
    public static final int WIDTH = 427, HEIGHT = 240;

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(minecraft, WIDTH, HEIGHT);
    }

    public static class Hud {
        private final Chat chat = new Chat();
        public Chat getChat() { return chat; }
    }

    public static class Chat {
        public void addClientSystemMessage(Component message) { System.out.println("[chat] " + message.getString()); }
    }
}
