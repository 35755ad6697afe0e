// Stand-in for the physics add-on's assembly platform hooks (not served by any registry).
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/**
 * Remembers per level whether block on-place handling is switched off; switching it back on means blocks were
 * placed into plots.
 */
public class SableAssemblyPlatform {
    public static final SableAssemblyPlatform INSTANCE = new SableAssemblyPlatform();

    private final Set<Level> ignoring = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public void setIgnoreOnPlace(Level level, boolean ignore) {
        if (ignore) {
            ignoring.add(level);
        } else if (ignoring.remove(level)) {
            // Placing is done: the plots may hold new blocks.
            SubLevelContainer.getContainer(level).getAllSubLevels().forEach(subLevel -> subLevel.getPlot().markChanged());
        }
    }
}
