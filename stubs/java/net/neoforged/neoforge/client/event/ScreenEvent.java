// Stands in for NeoForge's screen events: after a screen's init, with its widgets and a way to add one.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        private final List<AbstractWidget> listeners;
        private final Consumer<AbstractWidget> add;

        protected Init(Screen screen, List<AbstractWidget> listeners, Consumer<AbstractWidget> add) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
        }

        public List<AbstractWidget> getListenersList() { return listeners; }

        /**
         * NeoForge's Init also has removeListener, while this stub can only add.
         */
        public void addListener(AbstractWidget listener) { add.accept(listener); }

        public static class Post extends Init {
            public Post(Screen screen, List<AbstractWidget> listeners, Consumer<AbstractWidget> add) { super(screen, listeners, add); }
        }
    }
}
