package com.alsalor.sablecleanup.api.client;

import com.alsalor.sablecleanup.client.ViewerHooks;
import com.alsalor.sablecleanup.diagram.DiagramViewport;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;

/** The viewer-side seams, for extensions that live alongside it. */
public final class SableViewerApi {
    private SableViewerApi() {}

    /**
     * Add a button to the sub-level viewer.
     */
    public static void addViewButton(String label, String tooltip, Consumer<ViewedSubLevel> onPress) {
        // Buttons go to the shared viewer hooks and are handed the sub-level currently shown when
        // pressed.
        ViewerHooks.addButton(label, tooltip, onPress);
    }

    /** Receive position samples for the sub-level being previewed. See {@link LiveSample}. */
    public static void addLiveListener(Consumer<LiveSample> listener) {
        ViewerHooks.addLiveListener(listener);
    }

    /** Turn live sampling on or off. */
    public static void setLive(boolean on) {
        ViewerHooks.setLive(on);
    }

    /** Rasterize one part's blocks the way the viewer draws them. */
    public static int tesselate(ViewedSubLevel.Part part, MultiBufferSource buffers) {
        // Returns whatever count the viewer's export tessellation reports; only the part's blocks
        // are used, not its toRoot transform.
        return DiagramViewport.tesselateForExport(part.blocks(), buffers);
    }
}
