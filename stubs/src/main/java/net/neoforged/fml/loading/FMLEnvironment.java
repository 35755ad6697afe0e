// Stand-in for the loader's FMLEnvironment (not served by any registry): the physical side, set by the host before mods load.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Starts as CLIENT here; the loader sets it at launch.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
