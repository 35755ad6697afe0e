package com.alsalor.sablecleanup.compat;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/** Optional contact with Sable's Ragdolls add-on, resolved by reflection, so a changed Ragdolls
 *  never breaks SableCleanup's class loading.
 *
 *  <p>Ragdoll parts are recognized by the simple class name of their block entities. Inspecting
 *  a sub-level's parts tells which ragdoll it belongs to, whether it is the torso, and yields
 *  display names for the UI.
 *
 *  <p>If Ragdolls changes its part block entities, {@link #inspect} stops recognizing anything and
 *  returns null. */
public final class RagdollCompat {

    private RagdollCompat() { }

    // A player's ragdoll part.
    private static final String PLAYER_PART = "RagdollPartBlockEntity";
    // A mob's ragdoll part.
    private static final String MOB_PART = "MobRagdollPartBlockEntity";

    /** Identity of a ragdoll part, to group a ragdoll's parts into one tracked build. */
    public record Limb(UUID groupKey, boolean playerRagdoll, boolean torso, String ragdollName, String partName) { }

    /**
     * Any one matching part actor makes the whole sub-level count as a ragdoll.
     */
    public static boolean isRagdoll(SubLevel sub) {
        for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors()) {
            String cls = actor.getClass().getSimpleName();
            if (cls.equals(PLAYER_PART) || cls.equals(MOB_PART)) return true;
        }
        return false;
    }

    /** What ragdoll a part belongs to, with a UUID for that ragdoll, or null for anything else. */
    public static Limb inspect(SubLevel sub) {
        // Only the first actor with a recognized part class decides the result; later actors are
        // never examined.
        for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors()) {
            String cls = actor.getClass().getSimpleName();
            try {
                if (cls.equals(PLAYER_PART)) {
                    String part = enumName(call(actor, "bodyPart"));
                    Object profile = call(actor, "skinProfile");
                    // String.valueOf turns a null name into "null", so the owner is never null
                    // when a profile exists.
                    String owner = profile != null ? String.valueOf(call(profile, "getName")) : null;
                    UUID id = profile != null ? (UUID) call(profile, "getId") : null;
                    // Without a profile id, a UUID derived from the name stands in as the key.
                    UUID key = id != null ? id
                            : UUID.nameUUIDFromBytes(("ragdoll:" + owner).getBytes(StandardCharsets.UTF_8));
                    // A blank owner still feeds the UUID above; only the display name falls back
                    // to "player".
                    String name = owner != null && !owner.isBlank() ? owner : "player";
                    return new Limb(key, true, "TORSO".equals(part), name, pretty(part));
                }
                if (cls.equals(MOB_PART)) {
                    UUID entity = (UUID) call(actor, "sourceEntityId");
                    String role = enumName(call(actor, "role"));
                    Object type = call(actor, "entityType");
                    String partName = (String) call(actor, "partName");
                    // Strips any namespace prefix, so "minecraft:zombie" shows as "Zombie".
                    String mob = type != null ? pretty(type.toString().replaceFirst("^.*:", "")) : "mob";
                    // Without a source entity, the sub-level's own id is the key, so that part
                    // forms a group of its own.
                    return new Limb(entity != null ? entity : sub.getUniqueId(), false,
                            "TORSO".equals(role), mob,
                            partName != null && !partName.isBlank() ? pretty(partName) : pretty(role));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Renamed field or method: treat the sub-level as no ragdoll.
                return null;
            }
        }
        return null;
    }

    private static String enumName(Object v) {
        // Non-enum values pass through String.valueOf, so null becomes "null" instead of throwing.
        return v instanceof Enum<?> e ? e.name() : String.valueOf(v);
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        // getMethod sees only public methods, including inherited ones; a non-public accessor
        // counts as not found.
        Method m = target.getClass().getMethod(name);
        return m.invoke(target);
    }

    /** "LEFT_ARM" and "oakBoat" to "Left arm" and "Oak boat". */
    public static String pretty(String raw) {
        // The camel-case split comes before lowercasing, since afterwards no capitals would be
        // left to find.
        String s = raw.replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ').trim().toLowerCase(Locale.ROOT);
        // A string that is empty after trimming is returned unchanged, so spaces or underscores
        // alone stay as given.
        return s.isEmpty() ? raw : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
