package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.api.client.LiveSample;
import com.alsalor.sablecleanup.api.client.ViewedSubLevel;
import com.alsalor.sablecleanup.diagram.TelemetryPayloads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The extension points on the Viewer screen, for apps that add viewer-side behaviour.
 */
public final class ViewerHooks {
    private ViewerHooks() {}

    /** A button in the viewer's button row. */
    record ViewButton(String label, String tooltip, Consumer<ViewedSubLevel> onPress) {}

    /**
     * Copy-on-write lists let buttons and listeners be added while the screen iterates over them.
     */
    static final List<ViewButton> BUTTONS = new CopyOnWriteArrayList<>();

    private static final List<Consumer<LiveSample>> LIVE = new CopyOnWriteArrayList<>();

    /**
     * Add a button to the viewer's button row, in registration order; pressing it passes the
     * viewed sub-level to {@code onPress}.
     */
    public static void addButton(String label, String tooltip, Consumer<ViewedSubLevel> onPress) {
        BUTTONS.add(new ViewButton(label, tooltip, onPress));
    }

    /**
     * Register a hook that runs for every Live telemetry sample. A listener exception is logged
     * and dropped, never breaking the viewer.
     */
    public static void addLiveListener(Consumer<LiveSample> listener) {
        LIVE.add(listener);
    }

    /**
     * Switch the open viewer's Live playback on or off. No-op when the viewer isn't open.
     */
    public static void setLive(boolean on) {
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof SableListScreen s) s.setLive(on);
    }

    static void fireLive(TelemetryPayloads.Telemetry p) {
        // Returning early skips building the sample when no listener is registered.
        if (LIVE.isEmpty()) return;
        TelemetryPayloads.Motion m = p.motion();
        java.util.Map<String, org.joml.Matrix4fc> parts = new java.util.HashMap<>();
        for (TelemetryPayloads.PartPose q : p.parts())
            parts.put(q.key(), new Matrix4f().translationRotate(q.tx(), q.ty(), q.tz(), new Quaternionf(q.qx(), q.qy(), q.qz(), q.qw())));
        LiveSample s = new LiveSample(p.subLevelId(), m.gameTime(), new Vector3d(m.x(), m.y(), m.z()),
                new Quaterniond(m.qx(), m.qy(), m.qz(), m.qw()),
                new Vector3f(m.pivotX(), m.pivotY(), m.pivotZ()), java.util.Map.copyOf(parts));
        for (Consumer<LiveSample> l : LIVE) {
            try {
                l.accept(s);
            } catch (RuntimeException ex) {
                SableCleanupTools.LOGGER.warn("[sablecleanup] a Live view listener failed", ex);
            }
        }
    }
}
