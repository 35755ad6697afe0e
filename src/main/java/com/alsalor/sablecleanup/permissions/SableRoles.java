package com.alsalor.sablecleanup.permissions;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sable Cleanup's built-in permission model. Each player can be given a single
 * ROLE -- a named set of permissions from the config -- and can additionally carry
 * per-player OVERRIDES that grant or deny individual permissions.
 *
 * Role table   -- "permissions" group of the config, roles list,
 *                 one entry per line: NAME: PERM, PERM, ...
 * Assignments  -- the "sablecleanup_roles" SavedData: role + overrides per player.
 *
 * Resolution per permission: operators at the configured level have everything
 * (when enabled), else the player's override if set, else their role grant
 * (or the everyone-role when no role is assigned), else denied.
 */
public final class SableRoles {

    private SableRoles() {}

    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue OPS_HAVE_ALL;

    private static final ModConfigSpec.IntValue OP_LEVEL;

    private static final ModConfigSpec.ConfigValue<List<? extends String>> ROLES;

    private static final ModConfigSpec.ConfigValue<String> EVERYONE;

    /**
     * Parsed role table, reset to null whenever the config reloads or a role is saved, so the next
     * roles() call reparses. Volatile so a reset on one thread is seen by the server thread.
     */
    private static volatile Map<String, Set<String>> cached;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment(
                "Who may use Sable Cleanup. If a permissions mod (e.g. LuckPerms) is installed, it decides instead:",
                "grant the nodes sablecleanup.<permission> there. Permissions: "
                        + Arrays.stream(SablePerm.values()).map(p -> p.id)
                        .collect(Collectors.joining(", ")))
                .push("permissions");

        OPS_HAVE_ALL = b.comment("Server operators (at opLevel or above) have every permission.")
                .define("opsHaveAllPermissions", true);

        OP_LEVEL = b.comment("Operator level that counts as having every permission.")
                .defineInRange("opLevel", 2, 0, 4);

        ROLES = b.comment(
                        "Roles as \"name: permission, permission, ...\"; \"*\" grants everything.",
                        "Assign with /sablecleanup assign <player> <role>.")
                .defineList("roles", List.of(
                                "admin: *",
                                "moderator: open, live, teleport, move, rename, freeze, boot, ignore, guard, schematic, bulk, log",
                                "helper: open, teleport, ignore"),
                        () -> "name: open",
                        o -> o instanceof String s && s.contains(":"));

        EVERYONE = b.comment("Role every player has unless assigned another (\"\" = none).")
                .define("everyoneRole", "");

        b.pop();
        SPEC = b.build();
    }

    // ------------------------------------------------------------------
    // Decisions

    /** Whether the player with {@code uuid} may use {@code perm}; {@code player} may be null. */
    static boolean allows(ServerPlayer player, UUID uuid, SablePerm perm) {
        // Operators short-circuit before any lookup, so per-player overrides cannot deny an
        // operator anything while opsHaveAllPermissions is on.
        if (player != null && isOpWithAll(player)) return true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server there are no assignments, and the decision falls through to the
        // everyone-role.
        var a = server != null ? Assignments.get(server) : null;
        var entry = a != null ? a.get(uuid) : null;
        Boolean ov = entry != null ? entry.overrides().get(perm.id) : null;
        // An explicit override wins in both directions: false denies even when the role grants
        // "*", and true grants even without a role.
        return ov != null ? ov : roleAllows(roleOf(entry), perm);
    }

    /** Whether operators have every permission and this player is one at the configured level. */
    public static boolean isOpWithAll(ServerPlayer player) {
        return OPS_HAVE_ALL.get() && player.hasPermissions(OP_LEVEL.get());
    }

    public static String roleOf(Assignments.Entry entry) {
        // An assigned role is used as stored; Assignments.set lowercases it. With no entry or an
        // empty role, the everyone-role applies, and its default "" matches no parsed role name
        // because parse skips lines with nothing before the colon.
        return entry != null && !entry.role().isEmpty() ? entry.role()
                : EVERYONE.get().toLowerCase(Locale.ROOT);
    }

    public static boolean roleAllows(String role, SablePerm perm) {
        // Role names are matched case-insensitively; an unknown role yields null and so denies
        // everything.
        Set<String> grants = roles().get(role.toLowerCase(Locale.ROOT));
        return grants != null && (grants.contains("*") || grants.contains(perm.id));
    }

    // ------------------------------------------------------------------
    // Role table

    public static void onConfig(ModConfig cfg) {
        // Only this mod's spec invalidates the cache; other configs loading or reloading leave the
        // parsed table alone.
        if (cfg.getSpec() == SPEC) cached = null;
    }

    /** role name (lowercase) -> granted permission ids, parsed from the config. */
    public static Map<String, Set<String>> roles() {
        Map<String, Set<String>> c = cached;
        // Two threads may both parse on a cold cache; each builds an equal table, so the last
        // write wins harmlessly.
        if (c == null) cached = c = parse(ROLES.get());
        return c;
    }

    /** Create or replace a role and write the table back to the config. */
    public static void putRole(String role, Set<String> perms) {
        // The cached table is copied first, so the map other callers got from roles() is never
        // modified in place.
        Map<String, Set<String>> next = new LinkedHashMap<>(roles());
        next.put(role.toLowerCase(Locale.ROOT), new LinkedHashSet<>(perms));
        save(next);
    }

    /** Delete a role from the table; false when there was no such role. */
    public static boolean deleteRole(String role) {
        Map<String, Set<String>> next = new LinkedHashMap<>(roles());
        if (next.remove(role.toLowerCase(Locale.ROOT)) == null) return false;
        save(next);
        return true;
    }

    private static void save(Map<String, Set<String>> next) {
        // Writing the list back rewrites every role line in canonical "name: a, b" form and
        // lowercase, so hand formatting in the file is lost.
        ROLES.set(format(next));
        ROLES.save();
        // The cache is cleared after the write, so the next read reparses exactly what was saved.
        cached = null;
    }

    static List<String> format(Map<String, Set<String>> table) {
        // Order follows the map, so an existing role keeps its place on replace and a new one is
        // appended last.
        return table.entrySet().stream()
                .map(e -> e.getKey() + ": " + String.join(", ", e.getValue()))
                .toList();
    }

    static Map<String, Set<String>> parse(List<? extends String> lines) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped, so a blank role name can
            // never enter the table.
            if (colon <= 0) continue;
            String role = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            // Entries are trimmed, lowercased, blanks dropped and duplicates merged, e.g. " Open,
            // ,OPEN,live" gives [open, live].
            Set<String> perms = Arrays.stream(line.substring(colon + 1).split(","))
                    .map(s -> s.trim().toLowerCase(Locale.ROOT))
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // A repeated role name replaces the earlier line's permissions while keeping the first
            // line's position.
            out.put(role, perms);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Assignments (saved per world)

    /** Per-player role assignment plus optional grant/deny overrides. */
    public static final class Assignments extends SavedData {

        private static final String ID = "sablecleanup_roles";

        public record Entry(String role, String name, Map<String, Boolean> overrides) {
            public Entry {
                // The copy makes every stored Entry's overrides unmodifiable; setOverride builds a
                // new map rather than editing one.
                overrides = Map.copyOf(overrides);
            }
        }

        private final Map<UUID, Entry> byPlayer = new LinkedHashMap<>();

        public static Assignments get(MinecraftServer server) {
            // Stored in overworld data only, so one set of assignments covers every dimension.
            return server.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Assignments::new, Assignments::load), ID);
        }

        private static Assignments load(CompoundTag tag, HolderLookup.Provider registries) {
            Assignments a = new Assignments();
            // Only compound entries are read; entries of any other type are skipped.
            for (Tag t : tag.getList("assignments", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) t;
                Map<String, Boolean> overrides = new LinkedHashMap<>();
                CompoundTag ov = e.getCompound("overrides");
                for (String key : ov.getAllKeys()) overrides.put(key, ov.getBoolean(key));
                a.byPlayer.put(e.getUUID("id"),
                        new Entry(e.getString("role"), e.getString("name"), overrides));
            }
            return a;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            byPlayer.forEach((id, entry) -> {
                CompoundTag e = new CompoundTag();
                e.putUUID("id", id);
                e.putString("role", entry.role());
                e.putString("name", entry.name());
                CompoundTag ov = new CompoundTag();
                entry.overrides().forEach(ov::putBoolean);
                e.put("overrides", ov);
                list.add(e);
            });
            tag.put("assignments", list);
            return tag;
        }

        public Entry get(UUID player) {
            return byPlayer.get(player);
        }

        /** Set the role (null/"" clears it); empty entries are dropped. */
        public void set(UUID player, String name, String role) {
            Entry old = byPlayer.get(player);
            put(player, new Entry(
                    role == null ? "" : role.toLowerCase(Locale.ROOT),
                    name, old != null ? old.overrides() : Map.of()));
        }

        /** value null removes the override; value stores a deny(false)/grant(true). */
        public void setOverride(UUID player, String name, String perm, Boolean value) {
            Entry old = byPlayer.get(player);
            Map<String, Boolean> overrides = new LinkedHashMap<>(old != null ? old.overrides() : Map.of());
            if (value == null) overrides.remove(perm);
            else overrides.put(perm, value);
            put(player, new Entry(old != null ? old.role() : "", name, overrides));
        }

        private void put(UUID player, Entry entry) {
            // An entry with neither a role nor overrides is removed entirely, so all() never lists
            // players who only fall back to the everyone-role.
            if (entry.role().isEmpty() && entry.overrides().isEmpty()) byPlayer.remove(player);
            else byPlayer.put(player, entry);
            // Marked dirty even when the entry was removed, so the removal is also saved.
            setDirty();
        }

        public Map<UUID, Entry> all() {
            // A snapshot, so callers can iterate while assignments are changed.
            return Map.copyOf(byPlayer);
        }
    }
}
