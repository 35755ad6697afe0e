package com.alsalor.sablecleanup.unloaded;

import com.alsalor.sablecleanup.SableCleanupTools;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * Finds Sable sub-levels that are currently UNLOADED by reading Sable's sub-level storage from disk: every holding
 * chunk of every region file, and each sub-level it points at, read through Sable's {@link SubLevelStorage}.
 *
 * <p>Each region file is re-read only when its modification time or size changes; otherwise the listing cached in
 * {@link SubLevelScanCache} is used.</p>
 */
public final class UnloadedSubLevelScanner {

    private UnloadedSubLevelScanner() {
    }

    /** Region-file name, {@code r.<regionX>.<regionZ>.slvlr}. */
    static final Pattern REGION_FILE = Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.slvlr$");

    /**
     * One unloaded sub-level on disk, with where it lives and which build it was saved with.
     *
     * @param holding the holding chunk Sable stored it in
     * @param footMin the lowest chunk column covered by its bounding box (with a block of margin)
     * @param footMax the highest chunk column covered by its bounding box (with a block of margin)
     * @param group the smallest UUID among it and its dependencies ({@code data.uuid()} for a vessel alone)
     */
    public record Found(UUID id, BlockPos pos, String label, ChunkPos holding, UUID group,
                        ChunkPos footMin, ChunkPos footMax) {
    }

    /**
     * @return every sub-level Sable has persisted, <b>or {@code null} when the scan itself failed</b>, so a failure
     *         isn't mistaken for empty storage.
     */
    public static List<Found> scan(ServerSubLevelContainer container, SubLevelScanCache cache) {
        try {
            return doScan(container, cache);
        } catch (RuntimeException e) {
            // Only runtime errors are caught here; IO failures while listing are handled inside
            // doScan and also give null.
            SableCleanupTools.LOGGER.warn("Unloaded sub-level scan failed - Sable's internal storage layout may have changed", e);
            return null;
        }
    }

    private static List<Found> doScan(ServerSubLevelContainer container, SubLevelScanCache cache) {
        SubLevelStorage storage = container.getHoldingChunkMap().getStorage();
        Path folder = storage.getFolder();
        if (!Files.isDirectory(folder)) {
            SableCleanupTools.LOGGER.info("Unloaded sub-level scan: no sub-level storage folder at {} (nothing has ever unloaded here)", folder);
            return List.of();
        }
        List<Found> found = new ArrayList<>();
        int regionFileCount = 0;
        int rescanned = 0;
        Set<String> seenFiles = new HashSet<>();
        try (Stream<Path> files = Files.list(folder)) {
            // The listing is collected first so the directory stream is read fully inside the try
            // and closed after.
            for (Path file : files.toList()) {
                Matcher matcher = REGION_FILE.matcher(file.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                regionFileCount++;
                String name = file.getFileName().toString();
                seenFiles.add(name);
                long modified = Files.getLastModifiedTime(file).toMillis();
                long size = Files.size(file);
                // A cache hit needs both modification time and size to match; either changing
                // forces a re-read of the whole region.
                List<Found> cached = cache.get(name, modified, size);
                if (cached != null) {
                    found.addAll(cached);
                    continue;
                }
                rescanned++;
                List<Found> regionFound = new ArrayList<>();
                scanRegion(storage, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), regionFound);
                cache.put(name, modified, size, regionFound);
                found.addAll(regionFound);
            }
        } catch (IOException e) {
            SableCleanupTools.LOGGER.warn("Failed to list sub-level storage folder {} for unloaded sub-level scan - " +
                    "treating the scan as failed so tracking data isn't wrongly reconciled away", folder, e);
            return null;
        }
        // Drops cache entries for region files that no longer exist; this runs only after a
        // successful listing, so a failed scan leaves the cache intact.
        cache.retainOnly(seenFiles);
        SableCleanupTools.LOGGER.info("Unloaded sub-level scan: {} region file(s) in {} ({} changed and re-read), found {} sub-level(s)",
                regionFileCount, folder, rescanned, found.size());
        return found;
    }

    static void scanRegion(SubLevelStorage storage, int regionX, int regionZ, List<Found> found) {
        int size = SubLevelRegionFile.SIDE_LENGTH;
        for (int localX = 0; localX < size; localX++) {
            for (int localZ = 0; localZ < size; localZ++) {
                // Each region covers SIDE_LENGTH by SIDE_LENGTH chunks, so local position plus
                // region times side gives the absolute chunk; negative regions work the same way.
                ChunkPos chunkPos = new ChunkPos(regionX * size + localX, regionZ * size + localZ);
                SubLevelHoldingChunk holdingChunk = storage.attemptLoadHoldingChunk(chunkPos);
                if (holdingChunk == null) {
                    continue;
                }
                for (SavedSubLevelPointer pointer : holdingChunk.getSubLevelPointers()) {
                    SubLevelData data = storage.attemptLoadSubLevel(chunkPos, pointer);
                    if (data == null) {
                        continue;
                    }
                    String label = data.fullTag().contains("display_name") ? data.fullTag().getString("display_name") : null;
                    BlockPos pos = BlockPos.containing(data.pose().position().x(),
                            data.pose().position().y(), data.pose().position().z());
                    UUID group = data.uuid();
                    // Taking the smallest UUID gives every member of a group the same group key,
                    // whichever member is read; without dependencies it stays the sub-level's own
                    // id.
                    for (UUID member : data.dependencies()) {
                        if (member.compareTo(group) < 0) group = member;
                    }
                    // Footprint: the chunk columns its bounding box covers, with a block of margin.
                    BoundingBox3d b = data.bounds();
                    // Same footprint rule as the loader: one block of margin each side, then block
                    // to chunk by >> 4.
                    found.add(new Found(data.uuid(), pos, label, chunkPos, group,
                            new ChunkPos(Mth.floor(b.minX() - 1) >> 4, Mth.floor(b.minZ() - 1) >> 4),
                            new ChunkPos(Mth.floor(b.maxX() + 1) >> 4, Mth.floor(b.maxZ() + 1) >> 4)));
                }
            }
        }
    }

}
