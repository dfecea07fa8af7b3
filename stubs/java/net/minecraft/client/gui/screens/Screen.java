// Stands in for Minecraft's screen: size, font, title, widgets; NeoForge's patch posts ScreenEvent.Init.Post from init.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
        // Only the Post event is posted here, while NeoForge's patch also posts a cancelable
        // ScreenEvent.Init.Pre before init.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, List.copyOf(children), children::add));
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public Component getTitle() { return title; }
    public List<AbstractWidget> children() { return children; }

    // Widgets are not drawn: the stand-in has no renderer.
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    public boolean isPauseScreen() { return true; }

    public void onClose() { minecraft.gui.setScreen(null); }
}
