// Stands in for Minecraft's pause menu: its title and vanilla-like buttons, of which only "Back to Game" acts.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int x = width / 2 - 102, y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose()).bounds(x, y, 204, 20).build());
        // These buttons do nothing in this stub, while Minecraft's open the advancements, stats
        // and options screens and disconnect.
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), b -> {}).bounds(x, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), b -> {}).bounds(x + 106, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {}).bounds(x, y + 96, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"), b -> {}).bounds(x, y + 120, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
    }
}
