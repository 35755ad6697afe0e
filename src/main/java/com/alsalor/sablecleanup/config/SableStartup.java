package com.alsalor.sablecleanup.config;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Startup-only switches, separate from {@link SableRule} (which is edited from the
 *  in-world Rules panel). Changes take effect after a server restart. */
public final class SableStartup {

    public static final ModConfigSpec SPEC;

    /** Whether the server may hand out the Sable Remote. Off means the server
     *  registers no item and no remote network channels, so players can join
     *  without Sable Cleanup at all: the menu and every console command still
     *  work, and players who do have the mod get the menu. On means every player
     *  needs Sable Cleanup to join, because the item has to exist on their client. */
    public static final ModConfigSpec.BooleanValue REMOTE;

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        REMOTE = b.comment("Dedicated servers only. The Sable Remote item (grab, carry, freeze, copy and paste builds from the world).",
                        "false: the server registers no item and no remote network channels, so players can join without Sable Cleanup",
                        "installed. The menu (/sablecleanup) and every console command still work, and players who do have the mod still",
                        "get the menu. true: every player needs Sable Cleanup to join, because the item has to exist on their client.",
                        "Restart the server after changing this.")
                .define("remoteItem", true);
        SPEC = b.build();
    }

    private SableStartup() { }

    /** Whether the remote item exists. Always on a client process, no matter what
     *  the file says: the off-switch is a dedicated-server option. */
    public static boolean remote() {
        // On a client process this returns true without reading REMOTE, so the file setting only
        // matters on dedicated servers.
        return FMLEnvironment.dist.isClient() || REMOTE.get();
    }
}
