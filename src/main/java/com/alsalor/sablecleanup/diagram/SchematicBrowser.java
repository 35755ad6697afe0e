/*
 * Handles a client's schematic-folder requests on the server: listing, previewing, importing,
 * deleting and loading a file into a schematic item. Each handler that takes a client-sent name
 * first reduces it with baseName to its last path part, requires the .nbt suffix and resolves it
 * inside CreateCompat.schematicsDir(). It returns, or messages the player, when Create's folder is
 * unavailable. Import and delete finish by resending the list through handleListRequest. Loading
 * is split: handleUploadRequest checks the file with uploadSource and starts SchematicUploads, and
 * finishUpload runs the same check again before copying the file and giving the item.
 */
package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RateLimits;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

public final class SchematicBrowser {
    /**
     * 4 MiB, or 4,194,304 bytes, the same cap the preview data codec puts on the file's byte
     * array.
     */
    private static final long MAX_PREVIEW_BYTES = 4 * 1024 * 1024;

    private SchematicBrowser() {}

    /**
     * Always answers with a SchematicListDataPayload, empty when the folder is missing. A file
     * whose size or time can't be read is left out, and a failure listing the folder sends
     * whatever was collected before it.
     */
    public static void handleListRequest(final ServerPlayer player) {
        final Path dir = CreateCompat.schematicsDir();
        if (dir == null || !Files.isDirectory(dir)) {
            PayloadHandling.send(player, new SchematicListDataPayload(List.of()));
            return;
        }
        final List<SchematicFileEntry> entries = new ArrayList<>();
        try (final Stream<Path> files = Files.list(dir)) {
            // The suffix test is case-sensitive, so a file ending in .NBT is not listed.
            files.filter(p -> p.getFileName().toString().endsWith(".nbt")).forEach(p -> {
                try {
                    final String name = p.getFileName().toString();
                    final long size = Files.size(p);
                    final FileTime modified = Files.getLastModifiedTime(p);
                    entries.add(new SchematicFileEntry(name, size, modified.toMillis()));
                } catch (final IOException ignored) {
                }
            });
        } catch (final IOException ignored) {
        }
        // Sorts newest first because the comparator on lastModifiedMs is reversed, so an entry at
        // 2000 ms comes before one at 1000 ms.
        entries.sort(Comparator.comparingLong(SchematicFileEntry::lastModifiedMs).reversed());
        PayloadHandling.send(player, new SchematicListDataPayload(entries));
    }

    public static void handlePreviewRequest(final ServerPlayer player, final SchematicPreviewRequestPayload payload) {
        final Path dir = CreateCompat.schematicsDir();
        if (dir == null) {
            return;
        }
        // baseName drops any directory parts, so a name like ../../x.nbt becomes x.nbt and the
        // resolved path is that name directly within the schematics folder.
        final String fileName = baseName(payload.fileName());
        if (!fileName.endsWith(".nbt") || fileName.isBlank()) {
            return;
        }
        final Path file = dir.resolve(fileName);
        // A missing file or a directory ends the request with no reply to the client.
        if (!Files.isRegularFile(file)) {
            return;
        }
        final long size;
        try {
            size = Files.size(file);
        } catch (final IOException e) {
            return;
        }
        // Example: a 6,000,000-byte file is over the 4,194,304-byte limit, and the message shows
        // 6,000,000 / 1,048,576 = 5 MB, rounded down by integer division.
        if (size > MAX_PREVIEW_BYTES) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "That schematic is too big to preview (" + (size / (1024 * 1024))
                    + " MB; the limit is 4 MB)."));
            return;
        }
        // Only the server and UUID go into the callbacks. The player is looked up again when the
        // bytes are ready, and if they have left in the meantime, nothing is sent.
        final net.minecraft.server.MinecraftServer server = player.server;
        final java.util.UUID playerId = player.getUUID();
        // disk read off the server thread, chunk send back on it.
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return Files.readAllBytes(file);
                    } catch (final IOException e) {
                        // a Supplier can't throw checked exceptions, so wrap it.
                        throw new java.io.UncheckedIOException(e);
                    }
                }, net.minecraft.Util.ioPool())
                .thenAcceptAsync(bytes -> {
                    final ServerPlayer target = server.getPlayerList().getPlayer(playerId);
                    if (target != null) {
                        SchematicPreviewDataPayload.send(target, new SchematicPreviewDataPayload(fileName, bytes));
                    }
                }, server)
                .exceptionally(e -> {
                    SableCleanupTools.LOGGER.warn("Couldn't read schematic {} for a preview", fileName, e);
                    return null;
                });
    }

    // the last part of a name a client sent, or "" when it has none or is no path on this system.
    private static String baseName(final String rawName) {
        try {
            // Path.of uses the server's default file system. A root such as / has no file name and
            // gives "", and characters the file system rejects throw InvalidPathException.
            final Path name = Path.of(rawName).getFileName();
            return name == null ? "" : name.toString();
        } catch (final java.nio.file.InvalidPathException e) {
            return "";
        }
    }

    /**
     * Only validates and starts the transfer, with no file copied here. A bad name returns
     * silently, and uploadSource explains its other refusals to the player.
     */
    public static void handleUploadRequest(final ServerPlayer player, final SchematicUploadPayload payload) {
        final String fileName = baseName(payload.fileName());
        if (!fileName.endsWith(".nbt") || fileName.isBlank()) {
            return;
        }
        final Path sourceFile = uploadSource(player, fileName);
        if (sourceFile == null) {
            return;
        }
        // Passes the file's length in bytes; File.length() gives 0 if the file vanished after the
        // check.
        SchematicUploads.INSTANCE.start(player, fileName, sourceFile.toFile().length());
    }

    // the .nbt Create puts into the table, or null (after saying why) if it can't.
    private static Path uploadSource(final ServerPlayer player, final String fileName) {
        final Path schematicsDir = CreateCompat.schematicsDir();
        if (schematicsDir == null) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Create is not installed — cannot upload schematic."));
            return null;
        }
        final Path sourceFile = schematicsDir.resolve(fileName);
        if (!Files.isRegularFile(sourceFile)) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Schematic file not found: " + fileName));
            return null;
        }
        final long size;
        try {
            size = Files.size(sourceFile);
        } catch (final IOException e) {
            return null;
        }
        // The limit is the smaller of MAX_BYTES and Create's maxTotalSchematicSize times 1000,
        // with 256 given as the fallback. A setting of 100 gives min(256,000, 100,000) = 100,000
        // bytes, and a setting of 1000 still gives 256,000.
        final long maxBytes = Math.min(
            SchematicImportPayload.MAX_BYTES,
            1000L * CreateCompat.schematicsConfig("maxTotalSchematicSize", 256)
        );
        if (size > maxBytes) {
            // Sizes are shown in units of 1000 bytes, rounded down, matching the 1000 factor
            // above.
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] " + fileName + " is too big to load ("
                    + (size / 1000) + " KB; Create's Schematic Table allows "
                    + (maxBytes / 1000) + " KB)."));
            return null;
        }
        return sourceFile;
    }

    /**
     * Runs uploadSource again, so a file removed, or grown past the limit, since the upload
     * started is refused. Copies the file to the player's folder under Create's uploaded
     * directory, replacing a same-named file, then builds the item. Returns true only when the
     * item was handed over.
     */
    static boolean finishUpload(final ServerPlayer player, final String fileName) {
        final Path sourceFile = uploadSource(player, fileName);
        if (sourceFile == null) {
            return false;
        }
        final Path uploadedDir = CreateCompat.uploadedSchematicsDir();
        if (uploadedDir == null) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Could not resolve Create's uploaded schematics directory."));
            return false;
        }
        // The player's name picks the subfolder and is given to schematicItem together with the
        // file name.
        final String playerName = player.getName().getString();
        final Path playerUploadDir = uploadedDir.resolve(playerName);
        try {
            Files.createDirectories(playerUploadDir);
            Files.copy(
                sourceFile,
                playerUploadDir.resolve(fileName),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING
            );
        } catch (final IOException e) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Failed to stage schematic for upload: " + e.getMessage()));
            return false;
        }

        final net.minecraft.world.item.ItemStack stack =
            CreateCompat.schematicItem(player.level(), fileName, playerName);
        if (stack == null) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Create's SchematicItem not found."));
            return false;
        }
        // Inventory.add returns false when the stack doesn't fully fit, and what remains is
        // dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
            "[Sable Cleanup] Schematic '" + fileName + "' uploaded to inventory."));
        return true;
    }

    /**
     * Example: at 64,000 bytes per second, 100,000 bytes cost (2,000,000 + 63,999) / 64,000 = 32
     * ticks, which is 31.25 rounded up; 20 ticks make one second.
     */
    private static boolean transferAllowed(final ServerPlayer player, final long bytes) {
        final long rate = SableLimits.SCHEMATIC_BYTES_PER_SECOND.get();
        // cost in ticks at the configured byte rate, rounded up.
        final long cost = (bytes * 20L + rate - 1) / rate;
        return RateLimits.INSTANCE.allow(player, "schematic-transfer", cost, 0,
            "[Sable Cleanup] Schematic transfers are speed-limited on this server. Try again in {s}s.");
    }

    /**
     * Checks run in this order: Create present, name, size, folder space, then transfer rate, so
     * an import refused earlier never reaches transferAllowed. The write replaces an existing file
     * of the same name.
     */
    public static void handleImportRequest(final ServerPlayer player, final SchematicImportPayload payload) {
        final Path dir = CreateCompat.schematicsDir();
        if (dir == null) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Create is not installed — cannot import schematic."));
            return;
        }
        final String fileName = baseName(payload.fileName());
        if (!fileName.endsWith(".nbt") || fileName.isBlank()) {
            return;
        }
        final long maxBytes = Math.min(
            SchematicImportPayload.MAX_BYTES,
            1000L * CreateCompat.schematicsConfig("maxTotalSchematicSize", 256)
        );
        // The codec already refuses arrays over MAX_BYTES; this applies the lower of that and
        // Create's configured size.
        if (payload.rawNbt().length > maxBytes) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] " + fileName + " is too big ("
                    + (payload.rawNbt().length / 1000) + " KB; this server allows "
                    + (maxBytes / 1000) + " KB)."));
            return;
        }
        final Path target = dir.resolve(fileName);
        final int maxFiles = SableLimits.MAX_SCHEMATIC_FILES.get();
        // Overwriting an existing name adds no file, so it passes even when the folder is full.
        // For example, with a limit of 50 and 50 files, x.nbt can be replaced but a new y.nbt is
        // refused.
        if (!Files.exists(target) && countSchematics(dir) >= maxFiles) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "Schematic folder full (" + maxFiles + "). Delete one first."));
            return;
        }
        if (!transferAllowed(player, payload.rawNbt().length)) {
            return;
        }
        try {
            // Creates the folder when it did not exist and countSchematics counted 0.
            Files.createDirectories(dir);
            Files.write(
                target,
                payload.rawNbt(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (final IOException e) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Failed to import schematic: " + e.getMessage()));
            return;
        }
        // let the client refresh its list.
        handleListRequest(player);
    }

    // an unreadable folder counts as full, so the import refuses.
    private static long countSchematics(final Path dir) {
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (final Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".nbt")).count();
        } catch (final IOException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * A missing or non-file target returns with no message and no refreshed list; only a failed
     * delete is reported.
     */
    public static void handleDeleteRequest(final ServerPlayer player, final SchematicDeletePayload payload) {
        final Path dir = CreateCompat.schematicsDir();
        if (dir == null) {
            return;
        }
        final String fileName = baseName(payload.fileName());
        if (!fileName.endsWith(".nbt") || fileName.isBlank()) {
            return;
        }
        final Path file = dir.resolve(fileName);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            Files.delete(file);
        } catch (final IOException e) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Sable Cleanup] Failed to delete schematic: " + e.getMessage()));
            return;
        }
        // let the client refresh its list.
        handleListRequest(player);
    }
}
