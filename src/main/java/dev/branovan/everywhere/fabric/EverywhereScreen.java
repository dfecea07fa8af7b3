/*
 * Settings screen that shows status, route and account lines above four stacked buttons, with a
 * notice area below them. The buttons call the owning mod to toggle enabled, reconnect or save a
 * report, and closing the screen returns to the one that opened it.
 */
package dev.branovan.everywhere.fabric;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class EverywhereScreen extends Screen {
    private final Screen parent;
    private final EverywhereMod owner;
    private Component notice = Component.empty();
    private int top;

    EverywhereScreen(Screen parent, EverywhereMod owner) {
        super(Component.literal("Plasmo Everywhere"));
        this.parent = parent;
        this.owner = owner;
    }

    @Override
    protected void init() {
        // Centres the layout vertically but never starts above y=16; for example, height 480 gives
        // top 134, and height 240 gives 14, which is raised to 16.
        top = Math.max(16, height / 2 - 106);
        final int x = width / 2 - 105;
        final int y = top + 66;
        addRenderableWidget(Button.builder(toggle("setting.enabled", owner.enabled()), button -> {
            // The label is rebuilt from owner.enabled() after the toggle, so it shows the state
            // the owner actually holds.
            owner.setEnabled(!owner.enabled());
            button.setMessage(toggle("setting.enabled", owner.enabled()));
        }).bounds(x, y, 210, 20).build());
        addRenderableWidget(Button.builder(EverywhereMod.tr("action.reconnect"), button -> owner.reconnect())
                .bounds(x, y + 24, 210, 20).build());
        // Whatever saveReport returns replaces the notice drawn below the buttons.
        addRenderableWidget(Button.builder(EverywhereMod.tr("action.report"), button -> notice = owner.saveReport())
                .bounds(x, y + 48, 210, 20).tooltip(Tooltip.create(EverywhereMod.tr("report.privacy"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(x, y + 72, 210, 20).build());
    }

    private static Component toggle(String name, boolean value) {
        return EverywhereMod.tr("setting.toggle", EverywhereMod.tr(name),
                Component.translatable(value ? "options.on" : "options.off"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, top, 0xFFF3F3FA);
        final String status = owner.statusComponent().getString();
        // The status is clipped to the screen width minus 28, with a floor of 40 pixels, and gets
        // an ellipsis only when text was actually cut.
        final String clipped = font.plainSubstrByWidth(status, Math.max(40, width - 28));
        graphics.centeredText(font, clipped.length() < status.length() ? clipped + "…" : clipped,
                width / 2, top + 20, 0xFFD5D5DF);
        graphics.centeredText(font, owner.routeComponent(), width / 2, top + 34, 0xFFB1EFC6);
        graphics.centeredText(font, owner.accountComponent(), width / 2, top + 48, 0xFFB7BBC9);
        // Widgets are drawn after the text lines and before the notice.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int noticeY = top + 162;
        // The notice is wrapped to the screen width and drawn one font line per row, starting just
        // below the last button.
        for (var line : font.split(notice, Math.max(40, width - 24))) {
            graphics.centeredText(font, line, width / 2, noticeY, 0xFFD5D5DF);
            noticeY += font.lineHeight;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
