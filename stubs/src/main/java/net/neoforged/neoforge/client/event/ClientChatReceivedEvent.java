// Stand-in for the loader's ClientChatReceivedEvent (not served by any registry): a chat line reaching the client; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** A system message (command feedback, server notices). */
    public static class System extends ClientChatReceivedEvent {
        /**
         * Never exposed here; the real class offers isOverlay().
         */
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }
    }
}
