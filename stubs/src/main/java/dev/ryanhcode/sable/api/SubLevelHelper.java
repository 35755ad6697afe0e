// Stand-in for the physics add-on's sub-level helper (not served by any registry).
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

public class SubLevelHelper {
    /** {@code subLevel} and every sub-level reached from it through its plot actors' connections. */
    public static Set<SubLevel> getConnectedChain(SubLevel subLevel) {
        Set<SubLevel> chain = new LinkedHashSet<>();
        Deque<SubLevel> open = new ArrayDeque<>();
        chain.add(subLevel);
        open.add(subLevel);
        while (!open.isEmpty()) {
            for (BlockEntitySubLevelActor actor : open.poll().getPlot().getBlockEntityActors()) {
                Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null) {
                    continue;
                }
                for (SubLevel other : dependencies) {
                    if (other != null && chain.add(other)) {
                        open.add(other);
                    }
                }
            }
        }
        return chain;
    }
}
