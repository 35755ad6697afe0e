package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxLayout;

/**
 * The in-world readout's look, read from the remote_hud layout and read again when the
 * layout's stamp changes.
 */
final class RemoteStyle {
    private static BoxLayout hud;
    private static boolean failed;
    /**
     * Compared every 60 calls to notice a changed file without checking it on every draw.
     */
    private static long stamp; // the layout's last seen live stamp
    private static int checked;

    private RemoteStyle() {
    }

    static BoxLayout hud() {
        // Every 60 calls, drop the cached layout if its stamp has changed.
        if (++checked >= 60) {
            checked = 0;
            long now = BoxLayout.liveStamp("remote_hud");
            if (now != stamp) {
                stamp = now;
                hud = null;
                // A changed stamp also clears the failure, so a fixed file is tried again.
                failed = false;
            }
        }
        if (hud == null && !failed) {
            try {
                hud = BoxLayout.load("remote_hud");
            } catch (RuntimeException e) {
                SableCleanupTools.LOGGER.warn("No remote_hud layout; using the built-in look", e);
                // Stays null until reload() or a new stamp, so a missing file is not retried each
                // frame.
                failed = true; // warn once; callers use their fallbacks
            }
        }
        return hud;
    }

    /** Throw the cached look away; the next call reads the file again. */
    static void reload() {
        hud = null;
        failed = false;
    }

    /** The element to draw, or null when there is no layout or it lacks the element. */
    static BoxElement el(String id) {
        BoxLayout layout = hud();
        return layout == null ? null : layout.get(id);
    }

    /** The element's colour, or the caller's fallback when the file leaves it unsaid. */
    static int color(String id, int fallback) {
        BoxElement e = el(id);
        return e == null ? fallback : e.color(fallback);
    }
}
