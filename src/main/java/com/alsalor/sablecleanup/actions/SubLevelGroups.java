package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.compat.RagdollCompat;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3dc;

/** Groups and parent/child trees built from Sable's bearing graph. Roots memoised per tick + sub-level count. */
public final class SubLevelGroups {
    private SubLevelGroups() {
    }

    /**
     * The memoised result of one scan, keyed by container identity, server tick and sub-level
     * count; all three must match for it to be reused.
     */
    private record Scan(SubLevelContainer container, int tick, int count,
                        Map<UUID, UUID> roots, Map<SubLevel, List<Bearing>> bearings) {
    }

    /**
     * Single shared slot, so alternating between containers in one tick rescans every time.
     */
    private static Scan scan;

    /** Maximum distance between a player ragdoll's limb and the torso it is grouped with. */
    static final double RAGDOLL_LIMB_REACH = 4.0;

    /** Drops the memoised scan so the next call rescans. */
    static void invalidate() {
        scan = null;
    }

    private static Scan current(SubLevelContainer container) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the tick is -1, which the reuse check below rejects, so every
        // call rescans.
        int tick = server != null ? server.getTickCount() : -1;
        int count = container.getAllSubLevels().size();
        Scan s = scan;
        // The count guards against sub-levels added or removed earlier in the same tick; a swap
        // that keeps the count equal still reuses the stale scan until invalidate() is called.
        if (tick >= 0 && s != null && s.container == container && s.tick == tick && s.count == count) {
            return s;
        }
        // Roots and bearings are rebuilt together so both always describe the same snapshot.
        Scan fresh = new Scan(container, tick, count, scanRoots(container), scanBearings(container));
        scan = fresh;
        return fresh;
    }

    /** Map of sub-level uuid -> its group-root uuid, for sub-levels that belong to a group. */
    public static Map<UUID, UUID> computeRoots(SubLevelContainer container) {
        return current(container).roots;
    }

    private static Map<UUID, UUID> scanRoots(SubLevelContainer container) {
        Map<SubLevel, Set<SubLevel>> holds = new HashMap<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null) continue;
                // Edges are stored parent to child: a plate actor reports its holder as a
                // dependency, so the direction is flipped for it.
                boolean childSide = isChildSide(actor);
                for (SubLevel other : dependencies) {
                    // Self-links and null entries would make a sub-level its own parent, so they
                    // are dropped.
                    if (other == null || other == subLevel) continue;
                    holds.computeIfAbsent(childSide ? other : subLevel, k -> new HashSet<>())
                            .add(childSide ? subLevel : other);
                }
            }
        }
        Map<UUID, UUID> roots = new HashMap<>();
        // Connected sub-levels share one root, weighted by mass.
        resolveRoots(holds, SubLevelGroups::mass)
                .forEach((member, root) -> roots.put(member.getUniqueId(), root.getUniqueId()));
        // Runs after the bearing roots, so a ragdoll root overwrites any bearing root for the same
        // uuid.
        addRagdollRoots(container, roots);
        return roots;
    }

    /**
     * Ragdoll limbs have no bearing links, so they are grouped separately: a mob's limbs share a
     * root (its torso, or else its heaviest limb), and a player's limbs join the nearest torso
     * with the same key within reach.
     */
    private static void addRagdollRoots(SubLevelContainer container, Map<UUID, UUID> roots) {
        // Limb positions come from the logical pose.
        List<LimbAt<SubLevel>> limbs = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            RagdollCompat.Limb limb = RagdollCompat.inspect(subLevel);
            if (limb != null) {
                Vector3dc p = subLevel.logicalPose().position();
                // The position is copied into a plain array so ragdollRoots can be tested without
                // sub-levels.
                limbs.add(new LimbAt<>(subLevel, limb.groupKey(), limb.playerRagdoll(), limb.torso(), new double[]{p.x(), p.y(), p.z()}));
            }
        }
        ragdollRoots(limbs, SubLevelGroups::mass)
                .forEach((member, root) -> roots.put(member.getUniqueId(), root.getUniqueId()));
    }

    /** One limb: its group, whether it belongs to a player ragdoll, whether it's a body, and where it is. */
    record LimbAt<T>(T item, UUID key, boolean player, boolean torso, double[] pos) {}

    /**
     * Maps limbs to their group root. Non-player limbs are grouped by key, rooted at the torso if
     * present, else at the heaviest limb. Each player limb joins the nearest torso with the same
     * key within {@link #RAGDOLL_LIMB_REACH}; limbs with no such torso stay ungrouped.
     */
    static <T> Map<T, T> ragdollRoots(List<LimbAt<T>> limbs, ToDoubleFunction<T> weight) {
        Map<T, T> out = new HashMap<>();

        // Non-player limbs group purely by key, with no distance check.
        Map<UUID, List<LimbAt<T>>> mobs = new HashMap<>();
        List<LimbAt<T>> torsos = new ArrayList<>();
        for (LimbAt<T> limb : limbs) {
            if (!limb.player()) {
                mobs.computeIfAbsent(limb.key(), k -> new ArrayList<>()).add(limb);
                continue;
            }
            // Player limbs that are not torsos are matched later against this list.
            if (limb.torso()) torsos.add(limb);
        }

        for (List<LimbAt<T>> mob : mobs.values()) {
            // A lone part gets no entry at all, so it reads as ungrouped rather than rooted at
            // itself.
            if (mob.size() < 2) continue; // a single part has nothing to merge into
            // The first torso in list order wins if a key has several; otherwise the heaviest
            // limb, with orElseThrow safe because the group has at least two entries.
            T root = mob.stream().filter(LimbAt::torso).map(LimbAt::item).findFirst()
                    .orElseGet(() -> mob.stream().map(LimbAt::item).max(Comparator.comparingDouble(weight)).orElseThrow());
            mob.forEach(limb -> out.put(limb.item(), root));
        }

        // Player limbs join the nearest matching torso within reach.
        for (LimbAt<T> limb : limbs) {
            // Only player appendages are attached here; a player torso gets an entry only once
            // some limb joins it.
            if (!limb.player() || limb.torso()) continue;
            LimbAt<T> nearest = null;
            // Comparing squared distances avoids a square root; reach 4.0 gives a bound of 16.0,
            // and a limb exactly at reach still joins because the test is <=.
            double best = RAGDOLL_LIMB_REACH * RAGDOLL_LIMB_REACH;
            for (LimbAt<T> torso : torsos) {
                double d = distanceSq(limb.pos(), torso.pos());
                // With equal distances the later torso in the list wins, because the test is <=
                // rather than <.
                if (torso.key().equals(limb.key()) && d <= best) {
                    best = d;
                    nearest = torso;
                }
            }
            if (nearest != null) {
                out.put(limb.item(), nearest.item());
                // The torso maps to itself so it shares the root that family() looks up.
                out.put(nearest.item(), nearest.item());
            }
        }
        return out;
    }

    private static double distanceSq(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * What a ragdoll part is, for labelling: torso parts show the ragdoll's name, appendage parts
     * their limb. Null for a plain sub-level.
     */
    public static String ragdollLabel(SubLevel subLevel) {
        RagdollCompat.Limb limb = RagdollCompat.inspect(subLevel);
        if (limb == null) return null;
        return limb.torso() ? "Ragdoll: " + limb.ragdollName() : limb.partName();
    }

    /** {@code subLevel} plus every sub-level sharing its group root. */
    public static List<SubLevel> family(SubLevelContainer container, SubLevel subLevel) {
        Map<UUID, UUID> roots = computeRoots(container);
        UUID root = roots.get(subLevel.getUniqueId());
        // The result always starts with subLevel, even when it belongs to no group.
        List<SubLevel> family = new ArrayList<>(List.of(subLevel));
        if (root != null) {
            for (SubLevel other : container.getAllSubLevels()) {
                if (other != subLevel && root.equals(roots.get(other.getUniqueId()))) family.add(other);
            }
        }
        return family;
    }

    /** A swivel bearing block entity and the sub-level it holds. */
    public record Bearing(Object blockEntity, SubLevel held) {}

    /** The bearings holding leaf sub-levels, and every sub-level below the top. */
    public record BearingTree(List<Bearing> leaves, Set<SubLevel> descendants) {}

    /**
     * The bearing tree under {@code top}, walked through the actors' connection graph:
     * bearings whose held sub-level holds nothing further, and all descendants. {@code top}
     * itself is not included.
     */
    public static BearingTree bearingTreeUnder(SubLevelContainer container, SubLevel top) {
        Map<SubLevel, List<Bearing>> bearingsOn = bearingsOn(container);
        List<Bearing> leaves = new ArrayList<>();
        // top is pre-marked seen so a bearing leading back to it cannot re-enter the walk; it is
        // removed again before returning.
        Set<SubLevel> seen = new HashSet<>(List.of(top));
        Deque<SubLevel> frontier = new ArrayDeque<>(List.of(top));
        while (!frontier.isEmpty()) {
            for (Bearing bearing : bearingsOn.getOrDefault(frontier.poll(), List.of())) {
                // Skipping already-seen sub-levels stops cycles and diamond-shaped links from
                // counting a sub-level twice.
                if (!seen.add(bearing.held())) continue;
                // A held sub-level with no bearings of its own is a leaf and is not expanded
                // further.
                if (bearingsOn.getOrDefault(bearing.held(), List.of()).isEmpty()) leaves.add(bearing);
                else frontier.add(bearing.held());
            }
        }
        seen.remove(top);
        return new BearingTree(leaves, seen);
    }

    /** A sub-level held by a bearing somewhere under another, and its block offset from the top. */
    public record Folded(SubLevel subLevel, BlockPos offset) {}

    /**
     * Every sub-level held under {@code top} through swivel bearings, with its offset from
     * {@code top}. Offsets chain through nested bearings, each adding bearing position minus
     * plate position.
     */
    public static List<Folded> foldedUnder(SubLevelContainer container, SubLevel top) {
        Map<SubLevel, List<Bearing>> bearingsOn = bearingsOn(container);
        // Seeding top at ZERO makes every offset relative to top; a nested sub-level's offset is
        // its holder's offset plus the (bearing - plate) step, e.g. (0,0,0) + (3,1,0) then +
        // (-1,2,0) = (2,3,0).
        Map<SubLevel, BlockPos> offsets = new HashMap<>(Map.of(top, BlockPos.ZERO));
        List<Folded> out = new ArrayList<>();
        Deque<SubLevel> frontier = new ArrayDeque<>(List.of(top));
        while (!frontier.isEmpty()) {
            SubLevel holder = frontier.poll();
            for (Bearing bearing : bearingsOn.getOrDefault(holder, List.of())) {
                // Breadth-first order means the first path found, not necessarily the shortest in
                // blocks, fixes a sub-level's offset.
                if (offsets.containsKey(bearing.held())) continue; // already placed; avoids cycles
                BlockPos platePos;
                try {
                    // getPlatePos is looked up by reflection on the block entity's runtime class;
                    // a missing method or a failing call skips just this bearing.
                    platePos = (BlockPos) bearing.blockEntity().getClass().getMethod("getPlatePos").invoke(bearing.blockEntity());
                } catch (ReflectiveOperationException e) {
                    // A skipped bearing also leaves its held sub-level unexplored, so anything
                    // under it is left out.
                    continue; // no plate geometry → nothing to derive an offset from
                }
                if (platePos == null) continue;
                // Only actors matched by isSwivelBearing reach here, and they are expected to be
                // block entities; any other type would throw ClassCastException.
                BlockPos bearingPos = ((BlockEntity) bearing.blockEntity()).getBlockPos();
                BlockPos offset = offsets.get(holder).offset(bearingPos.subtract(platePos));
                offsets.put(bearing.held(), offset);
                out.add(new Folded(bearing.held(), offset));
                frontier.add(bearing.held());
            }
        }
        return out;
    }

    /** Swivel bearings per holding sub-level, from the memoised scan. */
    private static Map<SubLevel, List<Bearing>> bearingsOn(SubLevelContainer container) {
        return current(container).bearings;
    }

    private static Map<SubLevel, List<Bearing>> scanBearings(SubLevelContainer container) {
        Map<SubLevel, List<Bearing>> bearingsOn = new HashMap<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                if (!isSwivelBearing(actor)) continue;
                Iterable<SubLevel> held = actor.sable$getConnectionDependencies();
                if (held == null) continue;
                for (SubLevel child : held) {
                    if (child != null && child != subLevel) {
                        bearingsOn.computeIfAbsent(subLevel, k -> new ArrayList<>())
                                .add(new Bearing(actor, child));
                    }
                }
            }
        }
        return bearingsOn;
    }

    /** Matched by class name. */
    private static boolean isSwivelBearing(BlockEntitySubLevelActor actor) {
        // The simple name is compared, so any class with this name in any package matches.
        return actor.getClass().getSimpleName().equals("SwivelBearingBlockEntity");
    }

    /**
     * The root of each connected component is its heaviest member that no other member holds
     * one-way; if every member is held, the heaviest of the whole group.
     */
    static <T> Map<T, T> resolveRoots(Map<T, Set<T>> holds, ToDoubleFunction<T> weight) {
        // The direction is dropped here so connected components can be found by an undirected
        // flood fill.
        Map<T, Set<T>> linked = new HashMap<>();
        holds.forEach((parent, children) -> children.forEach(child -> {
            linked.computeIfAbsent(parent, k -> new HashSet<>()).add(child);
            linked.computeIfAbsent(child, k -> new HashSet<>()).add(parent);
        }));
        Map<T, T> roots = new HashMap<>();
        Set<T> seen = new HashSet<>();
        for (T start : linked.keySet()) {
            if (!seen.add(start)) continue;
            List<T> group = new ArrayList<>();
            Deque<T> frontier = new ArrayDeque<>(List.of(start));
            while (!frontier.isEmpty()) {
                T current = frontier.poll();
                group.add(current);
                // linked.get never returns null here because every node reached was added as a key
                // above.
                for (T next : linked.get(current)) if (seen.add(next)) frontier.add(next);
            }
            // A member is excluded only when some other member holds it without being held back;
            // mutual holds leave both as candidates.
            List<T> candidates = group.stream()
                    .filter(m -> group.stream().noneMatch(o -> !o.equals(m)
                            && holds.getOrDefault(o, Set.of()).contains(m)
                            && !holds.getOrDefault(m, Set.of()).contains(o)))
                    .toList();
            // Degenerate (every member is another's leaf — a bind cycle): fall back to the group.
            T root = (candidates.isEmpty() ? group : candidates)
                    .stream().max(Comparator.comparingDouble(weight)).orElseThrow();
            group.forEach(member -> roots.put(member, root));
        }
        return roots;
    }

    private static double mass(SubLevel subLevel) {
        // Non-server sub-levels weigh 0, so they only become a root when no member has positive
        // mass.
        return subLevel instanceof ServerSubLevel ssl ? ssl.getMassTracker().getMass() : 0;
    }

    /**
     * True if {@code actor} sits on the held (child) side of its connection. For a swivel bearing the
     * {@code SwivelBearingPlateBlockEntity} is the child; everything else is the parent/anchor side.
     */
    public static boolean isChildSide(BlockEntitySubLevelActor actor) {
        return actor.getClass().getSimpleName().equals("SwivelBearingPlateBlockEntity");
    }
}
