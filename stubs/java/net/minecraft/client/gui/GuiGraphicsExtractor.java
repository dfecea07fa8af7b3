// Stands in for Minecraft's render-state extractor: records the texts a screen draws instead of drawing them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();

    public void centeredText(Font font, String text, int x, int y, int color) { texts.add(text); }

    public void centeredText(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }
}
