package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.compat.CreateCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The tab strip's menu logic for {@link SableListScreen}: which sub-screen each tab
 * leads to and the permission-derived visibility. Sub-screens take the main screen as
 * their parent.
 */
final class SableTabs {
    private SableTabs() {
    }

    /** @return whether {@code tabId}'s sub-screen can be reached at the player's permission. */
    static boolean allowed(String tabId, SableListScreen main) {
        return switch (tabId) {
            // Schematics rely on the optional compat module and are hidden when it is absent.
            case "tab-schematics" -> CreateCompat.LOADED;
            case "tab-backups" -> main.canRestore();
            case "tab-builds", "tab-gallery" -> true;
            case "tab-settings" -> main.canManagePermissions();
            case "tab-log" -> main.canViewLog();
            default -> false;
        };
    }

    static void open(String tabId, SableListScreen main) {
        if (!allowed(tabId, main)) {
            return;
        }
        // Re-checking allowed before building the screen means a stale tab cannot open a screen
        // the player is not allowed to see.
        Screen next = switch (tabId) {
            // The builds tab is the main screen itself, which is why next can equal the current
            // screen.
            case "tab-builds" -> main;
            case "tab-schematics" -> new SchematicsScreen(main);
            case "tab-backups" -> new BackupsScreen(main);
            case "tab-gallery" -> new ScreenshotGalleryScreen(main);
            case "tab-settings" -> new SettingsScreen(main);
            case "tab-log" -> new ActionLogScreen(main);
            default -> main;
        };
        Minecraft mc = Minecraft.getInstance();
        // When the main screen is already showing, it is not set again, which avoids
        // re-initialising it.
        if (mc.screen != next) {
            mc.setScreen(next);
        }
    }
}
