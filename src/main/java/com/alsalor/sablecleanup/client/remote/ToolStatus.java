package com.alsalor.sablecleanup.client.remote;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * The tool's status line. While the remote is held, a system message arriving shortly after a
 * tool sends is taken out of chat and shown here instead.
 */
@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT)
public final class ToolStatus {
    /** How long after a send a system message still counts as the reply. */
    private static final long REPLY_WINDOW_MS = 3_000L;
    /**
     * How long a shown message stays on the line.
     */
    private static final long SHOW_MS = 3_500L;
    private static String text = "";
    private static boolean bad;
    private static long shownAt;
    private static long sentAt;

    private ToolStatus() {
    }

    /** Stamp the window the moment a tool sends. */
    public static void sent() {
        sentAt = System.currentTimeMillis();
    }

    /** Shows a message on the line, marked bad when it was a refusal. */
    public static void show(String message, boolean refused) {
        text = message;
        bad = refused;
        shownAt = System.currentTimeMillis();
    }

    public static String current() {
        // After SHOW_MS the line reads empty, but the text is kept.
        return System.currentTimeMillis() - shownAt < SHOW_MS ? text : "";
    }

    public static boolean bad() {
        return bad;
    }

    @SubscribeEvent
    public static void onSystemMessage(ClientChatReceivedEvent.System event) {
        // Only messages within three seconds of a send are taken, and only while the remote is
        // held; anything else stays in chat.
        if (System.currentTimeMillis() - sentAt > REPLY_WINDOW_MS) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !RemoteClient.holding) return;
        // Cancelled so the reply shows on the line, not also in chat.
        event.setCanceled(true);
        String message = event.getMessage().getString();
        show(message, refused(message));
    }

    /** Guesses from the wording whether the message is a refusal. */
    private static boolean refused(String message) {
        // Locale.ROOT keeps lower-casing the same on every system locale.
        String m = message.toLowerCase(Locale.ROOT);
        return m.startsWith("can't") || m.startsWith("couldn't") || m.startsWith("you don't")
                || m.startsWith("that's too") || m.startsWith("nothing ")
                || m.startsWith("only ") || m.contains("isn't")
                || m.contains("refused") || m.contains("failed")
                || m.contains("booted") && !m.startsWith("sub-level"); // "booted" after "sub-level" is not a refusal
    }
}
