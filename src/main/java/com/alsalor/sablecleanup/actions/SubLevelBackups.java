package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Block snapshots of sub-levels. Files land in
 * {@code <world>/sablecleanup/backups/} as structure files ({@code .nbt},
 * compressed) with the owner and position carried under a
 * {@code sablecleanup_backup} compound tag.
 *
 * <p>Only blocks are captured (no entities); it is not a full backup system.
 */
public final class SubLevelBackups {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /** Root tag carrying the metadata. */
    public static final String META = "sablecleanup_backup";

    private SubLevelBackups() {
    }

    public static Path dir(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("sablecleanup").resolve("backups");
    }

    /**
     * Captures each sub-level's plot blocks and queues the file write on the IO
     * pool. Returns how many snapshots were taken; a failed file write is only
     * logged. Does nothing when backups are turned off.
     */
    public static int backup(ServerLevel level, List<SubLevel> subLevels) {
        // A retention of 0 or less turns backups off entirely, the same rule prune uses.
        if (SableLimits.BACKUP_DAYS.get() <= 0) {
            return 0;
        }
        Path dir = dir(level.getServer());
        // One timestamp for the whole batch groups files from the same action. The 8-character id
        // prefix keeps names distinct when labels collide.
        String stamp = LocalDateTime.now().format(STAMP);
        int count = 0;
        for (SubLevel subLevel : subLevels) {
            long perfStart = Perf.start();
            BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
            StructureTemplate template = new StructureTemplate();
            // The capture is made on the calling thread so the blocks match the moment of the
            // action. Air is passed as the ignored block, so empty space isn't stored.
            template.fillFromWorld(level, new BlockPos(b.minX(), b.minY(), b.minZ()),
                    new Vec3i(b.maxX() - b.minX() + 1, b.maxY() - b.minY() + 1, b.maxZ() - b.minZ() + 1),
                    false, Blocks.AIR);
            CompoundTag tag = template.save(new CompoundTag());
            tag.put(META, meta(level, subLevel));
            // Only the block capture runs here; writing the file hops to the IO pool below.
            Perf.log("backup: copy blocks (file written in background)", perfStart, template.getSize().toShortString());
            // Any run of characters other than letters, digits, underscore and hyphen becomes one
            // underscore, so a name like "My Ship!" becomes My_Ship_.
            String label = (subLevel.getName() != null ? subLevel.getName() : "unnamed")
                    .replaceAll("[^A-Za-z0-9_-]+", "_");
            Path file = dir.resolve(stamp + "_" + label + "_" + subLevel.getUniqueId().toString().substring(0, 8) + ".nbt");
            // The write happens later on the IO pool. The returned count therefore says snapshots
            // were taken, not that files exist, and write errors only reach the log.
            Util.ioPool().execute(() -> {
                try {
                    // The directory is created lazily on the IO thread, so the first backup works
                    // on a fresh world.
                    Files.createDirectories(dir);
                    NbtIo.writeCompressed(tag, file);
                } catch (IOException e) {
                    SableCleanupTools.LOGGER.warn("Couldn't write sub-level backup {}", file, e);
                }
            });
            count++;
        }
        return count;
    }

    private static CompoundTag meta(ServerLevel level, SubLevel subLevel) {
        CompoundTag meta = new CompoundTag();
        if (subLevel.getName() != null) meta.putString("name", subLevel.getName());
        meta.putUUID("id", subLevel.getUniqueId());
        SubLevelOwner owner = SubLevelCreatorData.getOrCreate(level).getOwner(subLevel.getUniqueId());
        if (owner != null) {
            meta.putString("owner", owner.name());
            // owner_id is written only when the owner has a player id, so readers must treat it as
            // optional. The same applies to name.
            if (owner.playerId() != null) meta.putUUID("owner_id", owner.playerId());
            meta.putString("owner_source", owner.source().name());
        }
        meta.putString("dim", level.dimension().location().toString());
        Pose3dc pose = subLevel.logicalPose();
        // The pose is stored as position, quaternion x/y/z/w and rotation point, and min records
        // the plot's lowest corner, enough to place the blocks back.
        meta.put("pos", doubles(pose.position().x(), pose.position().y(), pose.position().z()));
        meta.put("rotation", doubles(pose.orientation().x(), pose.orientation().y(), pose.orientation().z(), pose.orientation().w()));
        meta.put("rotation_point", doubles(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()));
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        meta.putIntArray("min", new int[]{b.minX(), b.minY(), b.minZ()});
        return meta;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(DoubleTag.valueOf(v));
        }
        return list;
    }

    /** One snapshot on disk. */
    public record Entry(String fileName, long sizeBytes, long modifiedMs) {
    }

    /** Newest first. */
    public static List<Entry> list(MinecraftServer server) {
        Path dir = dir(server);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".nbt"))
                    .map(f -> {
                        try {
                            // A file that vanishes or can't be read between listing and stat is
                            // skipped instead of failing the whole list.
                            return new Entry(f.getFileName().toString(), Files.size(f), Files.getLastModifiedTime(f).toMillis());
                        } catch (IOException e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparingLong(Entry::modifiedMs).reversed())
                    .toList();
        } catch (IOException e) {
            SableCleanupTools.LOGGER.warn("Couldn't list sub-level backups in {}", dir, e);
            return List.of();
        }
    }

    /** A backup file under the backups dir, by simple name, or null (also the
     * path-traversal guard: only plain direct children that exist are accepted). */
    public static Path file(MinecraftServer server, String fileName) {
        Path dir = dir(server).normalize();
        Path file;
        try {
            file = dir.resolve(fileName).normalize();
        } catch (InvalidPathException e) {
            // a name this system can't hold as a path names no backup
            return null;
        }
        // Normalising and then requiring the direct parent to equal the backups dir rejects names
        // like ../x.nbt or sub/x.nbt. Only existing regular .nbt files pass.
        return file.getParent() != null && file.getParent().equals(dir)
                && fileName.endsWith(".nbt") && Files.isRegularFile(file) ? file : null;
    }

    /** Deletes snapshots older than the configured backup days (no-op when
     * that is 0 or less). Queued on the IO pool. */
    public static void prune(MinecraftServer server) {
        int days = SableLimits.BACKUP_DAYS.get();
        Path dir = dir(server);
        if (days <= 0 || !Files.isDirectory(dir)) {
            return;
        }
        // Days are multiplied as long (86,400,000 ms per day), so large retention values don't
        // overflow. For example, 7 days cuts at now minus 604,800,000 ms.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        Util.ioPool().execute(() -> {
            try (Stream<Path> files = Files.list(dir)) {
                // Every file in the directory is deleted once it is older than the cutoff,
                // whatever its extension. An IO error stops the sweep and is logged.
                for (Path file : files.toList()) {
                    if (Files.getLastModifiedTime(file).toMillis() < cutoff) {
                        Files.deleteIfExists(file);
                    }
                }
            } catch (IOException e) {
                SableCleanupTools.LOGGER.warn("Couldn't tidy old sub-level backups in {}", dir, e);
            }
        });
    }
}
