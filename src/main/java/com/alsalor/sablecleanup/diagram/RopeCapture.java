/*
 * Copies rope shapes out of a sub-level for the diagram by reflection. For each block entity actor
 * in the plot, it calls getBehavior, then getOwnedStrand and getAttachedStrand on the behavior,
 * then getPoints on each strand, and stores a copy of the points in out keyed by the strand
 * object. Method lookups go through the METHODS cache. A reflective or runtime failure on one
 * actor is logged and ends work on that actor only, and the loop goes on with the next.
 */
package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.SableCleanupTools;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3dc;

// the rope actor and the strand come from Simulated, which this addon is not compiled against.
final class RopeCapture {
    static final String SPRING = "dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity";

    private RopeCapture() {
    }

    static void capture(final SubLevel subLevel, final Map<Object, List<Vector3dc>> out) {
        for (final BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
            try {
                final Method getBehavior = findNoArg(actor.getClass(), "getBehavior");
                if (getBehavior == null) {
                    continue;
                }
                // A null behavior makes behavior.getClass() below throw a NullPointerException,
                // which the catch logs for this actor.
                final Object behavior = getBehavior.invoke(actor);
                // both ends of a rope can reach the same strand; capture it only once.
                for (final String accessor : new String[] {"getOwnedStrand", "getAttachedStrand"}) {
                    final Method m = findNoArg(behavior.getClass(), accessor);
                    final Object strand = m != null ? m.invoke(behavior) : null;
                    // out doubles as the set of strands already handled, so a strand put there
                    // earlier, in this call or by the caller, is not read again.
                    if (strand == null || out.containsKey(strand)) {
                        continue;
                    }
                    final Method getPoints = findNoArg(strand.getClass(), "getPoints");
                    if (getPoints == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    final List<? extends Vector3dc> points = (List<? extends Vector3dc>) getPoints.invoke(strand);
                    // A strand with fewer than two points gets no map entry, so a later accessor
                    // returning the same strand checks it again.
                    if (points != null && points.size() >= 2) {
                        // The copy keeps the captured points fixed even if the strand's own list
                        // changes later.
                        out.put(strand, new ArrayList<>(points));
                    }
                }
            } catch (final ReflectiveOperationException | RuntimeException e) {
                SableCleanupTools.LOGGER.warn("Couldn't capture rope on {} for the diagram", actor, e);
            }
        }
    }

    /**
     * Maps each class to its method-name lookups. A miss is cached as Optional.empty because
     * ConcurrentHashMap cannot hold null values, so each class and name pair is looked up at most
     * once.
     */
    private static final Map<Class<?>, Map<String, Optional<Method>>> METHODS = new ConcurrentHashMap<>();

    /**
     * Uses Class.getMethod, so only public methods, inherited ones included, are found; returns
     * null when there is no such no-argument method.
     */
    private static Method findNoArg(final Class<?> type, final String name) {
        return METHODS.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).computeIfAbsent(name, n -> {
            try {
                return Optional.of(type.getMethod(n));
            } catch (final NoSuchMethodException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }
}
