package com.alsalor.sablecleanup.compat;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** Optional contact with Create, resolved by reflection so a missing Create never breaks
 *  class loading. Schematic export, the schematic item, Create's paths and its schematics
 *  config all go through here. */
public final class CreateCompat {

    private CreateCompat() { }

    /**
     * Checked once at class load; every method below that needs Create short-circuits on this
     * rather than catching ClassNotFoundException.
     */
    public static final boolean LOADED = ModList.get().isLoaded("create");

    /** A schematic export as Create reports it. */
    public record SavedSchematic(Path file, String fileName) { }

    /** Result of Create's schematic export. Null without Create. */
    public static SavedSchematic saveSchematic(Level level, BlockPos min, BlockPos max, String name) {
        // Null here means Create is absent, so the export is skipped without touching Create's
        // classes.
        Path dir = schematicsDir();
        if (dir == null) return null;
        try {
            Method m = Class.forName("com.simibubi.create.content.schematics.SchematicExport")
                    .getMethod("saveSchematic", Path.class, String.class, boolean.class, Level.class, BlockPos.class, BlockPos.class);
            // Static method, so the receiver is null; the boolean false is passed positionally and
            // must match the signature looked up above.
            Object result = m.invoke(null, dir, name, false, level, min, max);
            // The export result's accessors are read by name, so any record-like result with
            // file() and fileName() works.
            return new SavedSchematic(
                    (Path) result.getClass().getMethod("file").invoke(result),
                    (String) result.getClass().getMethod("fileName").invoke(result));
        } catch (ReflectiveOperationException e) {
            // With Create loaded, a mismatch is a hard error instead of a silent null, so callers
            // can tell absent from incompatible.
            throw new IllegalStateException("Create's schematic export API didn't match what this mod expects", e);
        }
    }

    /** The schematics folder Create writes to. Null without Create. */
    public static Path schematicsDir() {
        return createPath("SCHEMATICS_DIR");
    }

    /** Create's folder for uploaded schematics. Null without Create. */
    public static Path uploadedSchematicsDir() {
        return createPath("UPLOADED_SCHEMATICS_DIR");
    }

    /** Create's schematic item for a file. Null without Create. */
    public static ItemStack schematicItem(Level level, String fileName, String owner) {
        if (!LOADED) return null;
        try {
            Method m = Class.forName("com.simibubi.create.content.schematics.SchematicItem")
                    .getMethod("create", Level.class, String.class, String.class);
            return (ItemStack) m.invoke(null, level, fileName, owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Create's SchematicItem.create API didn't match expectations", e);
        }
    }

    /** A value from Create's server config (AllConfigs.server().schematics), or {@code fallback}. */
    public static int schematicsConfig(String name, int fallback) {
        // Every failure path returns the fallback, so config reads never throw, even if Create's
        // config isn't loaded yet.
        if (!LOADED) return fallback;
        try {
            Object server = Class.forName("com.simibubi.create.infrastructure.config.AllConfigs")
                    .getMethod("server").invoke(null);
            Object schematics = server.getClass().getField("schematics").get(server);
            // Each config entry is a field on the schematics object, looked up by the name the
            // caller passes.
            Object value = schematics.getClass().getField(name).get(schematics);
            // Any Number-valued config entry works; longs or doubles are truncated by intValue().
            return ((Number) value.getClass().getMethod("get").invoke(value)).intValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }

    private static Path createPath(String field) {
        if (!LOADED) return null;
        try {
            return (Path) Class.forName("com.simibubi.create.foundation.utility.CreatePaths")
                    .getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            // Unlike schematicsConfig, a missing path field throws, so the saving and upload
            // features fail loudly.
            throw new IllegalStateException("Create's CreatePaths." + field + " didn't match what this mod expects", e);
        }
    }
}
