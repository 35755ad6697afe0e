/*
 * Handles server-to-client payloads on the client. Each handler queues its work with
 * ctx.enqueueWork, then checks which screen is open and passes the payload's fields to it only if
 * it is of the expected type. Otherwise the payload is dropped, with a few exceptions: the list
 * payload opens a screen, the disassemble warning falls back to RemoteClient, and upload progress
 * and remote payloads go straight to static handlers. The 3D view and schematic preview arrive in
 * chunks, so each keeps static state between calls: the current transfer id and the byte arrays
 * received so far. Chunks must start at index 0 and arrive in order.
 */
package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.diagram.DiagramDataPayload;
import com.alsalor.sablecleanup.diagram.DiagramFailedPayload;
import com.alsalor.sablecleanup.diagram.DiagramTooLargePayload;
import com.alsalor.sablecleanup.diagram.SchematicListDataPayload;
import com.alsalor.sablecleanup.diagram.SchematicPreviewDataPayload;
import com.alsalor.sablecleanup.diagram.SchematicUploadProgressPayload;
import com.alsalor.sablecleanup.diagram.TelemetryPayloads;
import com.alsalor.sablecleanup.network.ActionLogPayloads;
import com.alsalor.sablecleanup.network.BackupPayloads;
import com.alsalor.sablecleanup.network.CleanupPayloads;
import com.alsalor.sablecleanup.network.DisassembleWarningPayload;
import com.alsalor.sablecleanup.network.OpenSableListPayload;
import com.alsalor.sablecleanup.network.PermissionsAdminPayloads;
import com.alsalor.sablecleanup.network.PermissionsPayload;
import com.alsalor.sablecleanup.network.RescuePayloads;
import com.alsalor.sablecleanup.network.RulesPayload;
import com.alsalor.sablecleanup.network.SchematicBearingWarningPayload;
import com.alsalor.sablecleanup.network.ViewersPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side handlers for the server&rarr;client payloads. These touch client-only
 * classes (Screens, Minecraft, the 3D viewer) and run their work on the client.
 */
public final class ClientPayloadHandlers {

    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private ClientPayloadHandlers() {
    }

    public static void handleOpenList(OpenSableListPayload payload, IPayloadContext ctx) {
        // An already open list screen is refreshed in place rather than replaced, so it keeps its
        // own state. Any other screen, or none, is replaced by a new list screen for the payload's
        // level.
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.refreshEntries(payload.entries());
            } else {
                Minecraft.getInstance().setScreen(
                        new SableListScreen(payload.levelId(), payload.entries()));
            }
        });
    }

    /**
     * The size warning only reaches an open list screen. If the player has since closed it or
     * switched screens, the notice is discarded.
     */
    public static void handleDiagramTooLarge(DiagramTooLargePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onDiagramTooLarge(payload.subLevelId(),
                        payload.blockCount(), payload.overServerLimit());
            }
        });
    }

    public static void handleDiagramFailed(DiagramFailedPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onDiagramFailed(payload.subLevelId(), payload.reason());
            }
        });
    }

    /**
     * Reassemble a chunked 3D view: chunks of one transfer arrive in order, are
     * stitched into a single buffer, and only when complete is it decoded and
     * handed to the open screen. Any gap or interleaving drops the transfer.
     */
    private static int chunkTransfer = -1;
    /**
     * Byte arrays of the transfer in progress, in arrival order, so the list size is always the
     * next index expected. A chunkTransfer of -1 means no transfer is active. Both fields are only
     * read and written inside enqueueWork lambdas.
     */
    private static final java.util.List<byte[]> chunks = new java.util.ArrayList<>();

    /**
     * Example with transfer 7 and count 3. Index 0 clears the list, sets chunkTransfer to 7 and
     * stores one array; size 1 is below 3, so it returns. Index 1 makes size 2. Index 2 makes size
     * 3, equal to the count, so the data is decoded. If index 2 came before index 1, it would fail
     * the index check and reset the state. The later index 1 would then fail the transfer check
     * too, so nothing is shown until a new index 0 arrives.
     */
    public static void handleDiagramChunk(DiagramDataPayload.Chunk chunk, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Any index 0 starts a new transfer, abandoning a half-received one even if its id
            // differs.
            if (chunk.index() == 0) {
                chunks.clear();
                chunkTransfer = chunk.transfer();
            }
            // An out-of-order or interleaved transfer can't be reassembled reliably — drop it.
            if (chunk.transfer() != chunkTransfer || chunk.index() != chunks.size()
                    || chunk.count() < 1 || chunk.count() > DiagramDataPayload.MAX_CHUNKS) {
                // A count below 1 or above MAX_CHUNKS is rejected along with gaps and foreign
                // transfer ids. Resetting to -1 makes every remaining chunk of the broken transfer
                // fail too.
                chunks.clear();
                chunkTransfer = -1;
                return;
            }
            chunks.add(chunk.data());
            // Completion is judged by the count carried on the current chunk, compared with how
            // many arrays have been kept.
            if (chunks.size() < chunk.count()) return; // more chunks to come

            // The arrays are presented to the codec as one buffer, in the order they were
            // received.
            io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.wrappedBuffer(
                    chunks.toArray(new byte[0][]));
            // State is reset before decoding, so a malformed payload still leaves the handler
            // ready for the next transfer.
            chunks.clear();
            chunkTransfer = -1;
            DiagramDataPayload payload;
            try {
                payload = DiagramDataPayload.STREAM_CODEC.decode(buf);
            } catch (RuntimeException ex) {
                SableCleanupTools.LOGGER.warn("Dropped a malformed 3D view", ex);
                return;
            } finally {
                // The buffer is released on the success path and on the decode-failure path alike.
                buf.release();
            }
            // The screen is checked only once the data is complete and decoded. If the list screen
            // was closed during the transfer, the view is discarded.
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onDiagramData(payload.subLevelId(), payload.parts(), payload.ropes(), payload.mass());
            }
        });
    }

    /**
     * Admin permission data only goes to an open settings screen.
     */
    public static void handlePermissionsAdmin(PermissionsAdminPayloads.Data payload,
                                              IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SettingsScreen settings) {
                settings.onData(payload);
            }
        });
    }

    /**
     * Only the held permissions from the payload are passed on, and only to an open list screen.
     */
    public static void handlePermissions(PermissionsPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onPermissions(payload.held());
            }
        });
    }

    public static void handleTelemetry(TelemetryPayloads.Telemetry payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onTelemetry(payload);
            }
        });
    }

    /**
     * Abandoned-entry rows from a cleanup scan reach only the list screen.
     */
    public static void handleCleanupFound(CleanupPayloads.Found payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onAbandonedFound(payload.rows());
            }
        });
    }

    public static void handleBackupList(BackupPayloads.ListData payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof BackupsScreen backups) {
                backups.onList(payload.entries());
            }
        });
    }

    /**
     * The preview is passed on still compressed, together with its file name, for the backups
     * screen to handle.
     */
    public static void handleBackupPreview(BackupPayloads.PreviewData payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof BackupsScreen backups) {
                backups.onPreview(payload.fileName(), payload.compressedNbt());
            }
        });
    }

    /**
     * The action log screen has first claim on log entries. An open backups screen receives them
     * as a second choice.
     */
    public static void handleActionLog(ActionLogPayloads.Data payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof ActionLogScreen log) {
                log.onData(payload.entries());
            } else if (Minecraft.getInstance().screen instanceof BackupsScreen backups) {
                // The backups screen takes the log entries too.
                backups.onData(payload.entries());
            }
        });
    }

    /**
     * Rescue progress text and its done flag are keyed by sub-level id, so the list screen can
     * match them to an entry.
     */
    public static void handleRescueProgress(RescuePayloads.Progress payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onRescueProgress(payload.subLevelId(), payload.text(), payload.done());
            }
        });
    }

    public static void handleViewers(ViewersPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onViewers(payload.subLevelId(), payload.names());
            }
        });
    }

    /**
     * Rules go to whichever of the list screen or the settings screen is open, and are dropped if
     * neither is.
     */
    public static void handleRules(RulesPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onRules(payload.rules());
            } else if (Minecraft.getInstance().screen instanceof SettingsScreen settings) {
                settings.onRules(payload.rules());
            }
        });
    }

    /**
     * Tried in order: list screen, remote screen, remote hand screen. This is the only
     * screen-dependent handler with a fallback when none matches. The fallback call to
     * RemoteClient receives no sub-level id, only the block count and time estimate.
     */
    public static void handleDisassembleWarning(DisassembleWarningPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onDisassembleWarning(payload.subLevelId(), payload.blocks(), payload.estimateMs());
            } else if (Minecraft.getInstance().screen instanceof com.alsalor.sablecleanup.client.remote.RemoteScreen remoteScreen) {
                remoteScreen.onDisassembleWarning(payload.subLevelId(), payload.blocks(), payload.estimateMs());
            } else if (Minecraft.getInstance().screen instanceof com.alsalor.sablecleanup.client.remote.RemoteHandScreen remoteHandScreen) {
                remoteHandScreen.onDisassembleWarning(payload.subLevelId(), payload.blocks(), payload.estimateMs());
            } else {
                // None of these screens is open: let the remote client handle it.
                com.alsalor.sablecleanup.client.remote.RemoteClient.onDisassembleWarning(payload.blocks(), payload.estimateMs());
            }
        });
    }

    public static void handleSchematicBearingWarning(SchematicBearingWarningPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SableListScreen sableScreen) {
                sableScreen.onSchematicBearingWarning(payload.subLevelId(), payload.contraptionCount());
            }
        });
    }

    /**
     * The schematic list only reaches an open schematics screen.
     */
    public static void handleSchematicListData(SchematicListDataPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SchematicsScreen schematicsScreen) {
                schematicsScreen.onSchematicList(payload.entries());
            }
        });
    }

    /**
     * Reassemble a chunked schematic preview: same scheme as {@link #handleDiagramChunk}
     * (ordered chunks of one transfer, decode only when complete, drop anything out of
     * order or interleaved).
     */
    private static int schematicTransfer = -1;
    /**
     * Kept apart from the diagram chunk state, so a schematic preview and a 3D view can be
     * received at the same time without resetting each other.
     */
    private static final java.util.List<byte[]> schematicChunks = new java.util.ArrayList<>();

    /**
     * Uses the same reassembly rules as the diagram chunks, with its own fields and a different
     * maximum chunk count.
     */
    public static void handleSchematicChunk(SchematicPreviewDataPayload.Chunk chunk, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (chunk.index() == 0) {
                schematicChunks.clear();
                schematicTransfer = chunk.transfer();
            }
            // The upper bound here is a fixed 32 rather than a constant from the payload class.
            if (chunk.transfer() != schematicTransfer || chunk.index() != schematicChunks.size()
                    || chunk.count() < 1 || chunk.count() > 32) {
                schematicChunks.clear();
                schematicTransfer = -1;
                return;
            }
            schematicChunks.add(chunk.data());
            if (schematicChunks.size() < chunk.count()) return;

            io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.wrappedBuffer(
                    schematicChunks.toArray(new byte[0][]));
            // As with the diagram, state is cleared before decoding, so a decode failure cannot
            // leave a stale transfer behind.
            schematicChunks.clear();
            schematicTransfer = -1;
            SchematicPreviewDataPayload payload;
            try {
                payload = SchematicPreviewDataPayload.STREAM_CODEC.decode(buf);
            } catch (RuntimeException ex) {
                SableCleanupTools.LOGGER.warn("Dropped a malformed schematic preview", ex);
                return;
            } finally {
                buf.release();
            }
            // The decoded preview goes to the schematics screen only if it is still open when the
            // last chunk arrives.
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof SchematicsScreen schematicsScreen) {
                schematicsScreen.onSchematicPreviewData(payload.fileName(), payload.compressedTemplateNbt());
            }
        });
    }

    public static void handleSchematicUploadProgress(SchematicUploadProgressPayload payload,
                                                     IPayloadContext ctx) {
        // Upload progress is handed to the HUD whatever screen is open, so it is never dropped for
        // lack of a screen.
        ctx.enqueueWork(() -> UploadHud.onProgress(payload));
    }

    public static void handleRemoteInfo(com.alsalor.sablecleanup.network.RemotePayloads.Info payload,
                                        IPayloadContext ctx) {
        // Remote session payloads all go to RemoteClient's static handlers, queued onto the client
        // like every other handler here.
        ctx.enqueueWork(() -> com.alsalor.sablecleanup.client.remote.RemoteClient.onInfo(payload));
    }

    public static void handleRemoteEnded(com.alsalor.sablecleanup.network.RemotePayloads.Ended payload,
                                         IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.alsalor.sablecleanup.client.remote.RemoteClient.onEnded(payload));
    }

    public static void handleRemoteClipboard(com.alsalor.sablecleanup.network.RemotePayloads.Clipboard payload,
                                             IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.alsalor.sablecleanup.client.remote.RemoteClient.onClipboard(payload));
    }
}
