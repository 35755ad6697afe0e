package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.joml.Vector3dc;

/**
 * Record of who did what to which sub-level, and where.
 *
 * <p>Stored per world under {@code sablecleanup/}, one tab-separated file per month; the most
 * recent entries are also kept in memory, loaded on first write or read for a server.
 */
public final class ActionLog {

    /** How many entries are kept in memory. */
    public static final int KEEP = 1000;

    /**
     * One recorded action. {@code owner} is the creator of the {@code target}, empty when unknown.
     */
    public record Entry(long time, String actor, String action, String target, String owner,
            String where, String result) {}

    /**
     * Entries in the file keep second precision in the server's local zone; reading one back loses
     * the milliseconds.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Deque<Entry> RECENT = new ArrayDeque<>();
    /**
     * Tracks which server the in-memory entries belong to, so a new server in the same process
     * reloads from its own world.
     */
    private static MinecraftServer loadedFor;

    // Appends run on the IO pool; chaining them keeps the file in call order.
    private static CompletableFuture<Void> writeTail =
            CompletableFuture.completedFuture(null);

    private ActionLog() {}

    /** Label, location and owner of a sub-level an action targets. */
    public record Target(String label, String where, String owner) {
        public static Target of(ServerLevel level, SubLevel subLevel) {
            String name = subLevel.getName() != null ? subLevel.getName() : "unnamed";
            Vector3dc p = subLevel.logicalPose().position();
            String owner = SubLevelCreatorData.getOrCreate(level)
                    .getCreator(subLevel.getUniqueId());
            // The first 8 characters of the id are the hyphen-free first group of the UUID, enough
            // to tell sub-levels apart in the log.
            return new Target(name + " (" + subLevel.getUniqueId().toString().substring(0, 8) + ")",
                    ActionLog.where(level, BlockPos.containing(p.x(), p.y(), p.z())),
                    owner != null ? owner : "");
        }
    }

    public static void record(MinecraftServer server, String actor, String action,
                              Target target, String result) {
        record(server, actor, action, target.label(), target.owner(), target.where(), result);
    }

    /** Without an owner. */
    public static void record(MinecraftServer server, String actor, String action, String target, String where,
                              String result) {
        record(server, actor, action, target, "", where, result);
    }

    /**
     * Synchronized so the in-memory queue and the write chain stay in the same order as calls.
     */
    public static synchronized void record(MinecraftServer server, String actor, String action,
                                           String target, String owner, String where, String result) {
        ensureLoaded(server);
        Entry entry = new Entry(System.currentTimeMillis(), clean(actor), clean(action),
                clean(target), clean(owner), clean(where), clean(result));
        // Oldest entries fall off the front once more than KEEP are held.
        RECENT.addLast(entry);
        while (RECENT.size() > KEEP) RECENT.removeFirst();

        SableCleanupTools.LOGGER.info("[audit] {} {} {}{} at {}: {}",
                entry.actor(), entry.action(), entry.target(),
                entry.owner().isEmpty() ? "" : " (owner " + entry.owner() + ")",
                entry.where(), entry.result());

        // The month is taken at call time, so an entry goes to the file of the month it was
        // recorded in.
        Path file = file(server, YearMonth.now());
        String line = format(entry) + "\n";
        // Each append waits for the one before, so lines reach the file in call order even on a
        // shared pool.
        writeTail = writeTail.thenRunAsync(() -> {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                SableCleanupTools.LOGGER.warn("Couldn't write the Sable Cleanup action log", e);
            }
        }, Util.ioPool());
    }

    /** The last {@link #KEEP} actions, newest first. */
    public static synchronized List<Entry> recent(MinecraftServer server) {
        ensureLoaded(server);
        List<Entry> out = new ArrayList<>(RECENT);
        Collections.reverse(out);
        return out;
    }

    /**
     * The dimension's path followed by the block coordinates.
     */
    public static String where(ServerLevel level, BlockPos pos) {
        return level.dimension().location().getPath()
                + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static Path file(MinecraftServer server, YearMonth month) {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("sablecleanup").resolve("actions-" + month + ".log");
    }

    /**
     * Once per server: prunes old files and loads the last {@link #KEEP} entries from last
     * month's and this month's files.
     */
    private static void ensureLoaded(MinecraftServer server) {
        if (loadedFor == server) return;
        loadedFor = server;
        RECENT.clear();
        prune(server);

        // Oldest month first, so RECENT ends up in chronological order.
        YearMonth now = YearMonth.now();
        // Only two months are read, so after a quiet month fewer than KEEP entries may come back.
        for (YearMonth month : List.of(now.minusMonths(1), now)) {
            Path file = file(server, month);
            if (!Files.exists(file)) continue;
            try {
                for (String line : Files.readAllLines(file)) {
                    Entry e = parse(line);
                    if (e != null) RECENT.addLast(e);
                }
            } catch (IOException e) {
                SableCleanupTools.LOGGER.warn("Couldn't read {}", file, e);
            }
        }
        while (RECENT.size() > KEEP) RECENT.removeFirst();
    }

    /**
     * Deletes month files older than the configured number of months, in the background.
     * Name-based only: files that are kept are never opened.
     */
    private static void prune(MinecraftServer server) {
        int months = SableLimits.ACTION_LOG_MONTHS.get();
        if (months <= 0) return; // never prune
        Path dir = file(server, YearMonth.now()).getParent();
        // With months = 3 in March, the oldest month kept is January; December and earlier are
        // deleted.
        YearMonth oldestKept = YearMonth.now().minusMonths(months - 1);
        // Deletion runs off the calling thread; the loading that follows reads files that are
        // always within the kept range.
        Util.ioPool().execute(() -> {
            if (!Files.isDirectory(dir)) return;
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    YearMonth month = monthOf(file.getFileName().toString());
                    if (month != null && month.isBefore(oldestKept)) Files.deleteIfExists(file);
                }
            } catch (IOException e) {
                SableCleanupTools.LOGGER.warn("Couldn't tidy old action logs in {}", dir, e);
            }
        });
    }

    /** The month of an {@code actions-YYYY-MM.log} file name; {@code null} for any other name,
     *  so such files are skipped, not deleted. */
    static YearMonth monthOf(String fileName) {
        if (!fileName.startsWith("actions-") || !fileName.endsWith(".log")) return null;
        try {
            return YearMonth.parse(fileName.substring("actions-".length(),
                    fileName.length() - ".log".length()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String format(Entry e) {
        String time = LocalDateTime.ofInstant(Instant.ofEpochMilli(e.time()), ZoneId.systemDefault())
                .format(STAMP);
        return String.join("\t", time, e.actor(), e.action(), e.target(), e.owner(), e.where(), e.result());
    }

    /** {@code null} for a line that can't be read, so a bad line only costs that one entry. */
    static Entry parse(String line) {
        // The -1 limit keeps trailing empty fields, so an empty result column still counts as a
        // field.
        String[] f = line.split("\t", -1);
        if (f.length < 6) return null; // 6 fields is the format without an owner column
        try {
            long time = LocalDateTime.parse(f[0], STAMP)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Seven or more fields carry an owner in column 5; six-field lines predate it and get
            // an empty owner.
            return f.length >= 7
                    ? new Entry(time, f[1], f[2], f[3], f[4], f[5], f[6])
                    : new Entry(time, f[1], f[2], f[3], "", f[4], f[5]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Replaces tabs and line breaks, which would break the file's columns, with a space;
     * {@code null} becomes {@code ""}.
     */
    private static String clean(String s) {
        // Runs of tabs and line breaks collapse into a single space.
        return s == null ? "" : s.replaceAll("[\\t\\r\\n]+", " ");
    }
}
