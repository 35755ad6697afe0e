/*
 * Registers the mod's client-to-server payloads and connects each one to the server code that acts
 * on it. It also registers the server-to-client payloads, with real handlers on a client and no-op
 * handlers on a dedicated server. Most server-bound handlers go through one of three private
 * wrappers: read, act or job. Each wrapper moves onto the server thread through the payload
 * context, keeps only ServerPlayer senders, and applies a per-player limit held in RateLimits and
 * BulkJobs before running the work. Replies go back through send, which skips players whose
 * connection lacks the channel.
 */
package com.alsalor.sablecleanup.network;

import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.actions.BulkJobs;
import com.alsalor.sablecleanup.actions.CleanupPolicy;
import com.alsalor.sablecleanup.actions.StrandedRescue;
import com.alsalor.sablecleanup.actions.SubLevelActionExecutor;
import com.alsalor.sablecleanup.actions.SubLevelBackups;
import com.alsalor.sablecleanup.actions.SubLevelListBuilder;
import com.alsalor.sablecleanup.actions.SubLevelRestore;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.client.ClientPayloadHandlers;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.config.SableStartup;
import com.alsalor.sablecleanup.diagram.DiagramDataPayload;
import com.alsalor.sablecleanup.diagram.DiagramFailedPayload;
import com.alsalor.sablecleanup.diagram.DiagramRequestLimiter;
import com.alsalor.sablecleanup.diagram.DiagramRequestPayload;
import com.alsalor.sablecleanup.diagram.DiagramTooLargePayload;
import com.alsalor.sablecleanup.diagram.SchematicBrowser;
import com.alsalor.sablecleanup.diagram.SchematicDeletePayload;
import com.alsalor.sablecleanup.diagram.SchematicImportPayload;
import com.alsalor.sablecleanup.diagram.SchematicListDataPayload;
import com.alsalor.sablecleanup.diagram.SchematicListRequestPayload;
import com.alsalor.sablecleanup.diagram.SchematicPreviewDataPayload;
import com.alsalor.sablecleanup.diagram.SchematicPreviewRequestPayload;
import com.alsalor.sablecleanup.diagram.SchematicUploadPayload;
import com.alsalor.sablecleanup.diagram.SchematicUploadProgressPayload;
import com.alsalor.sablecleanup.diagram.TelemetryPayloads;
import com.alsalor.sablecleanup.diagram.TelemetryService;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.permissions.PermissionsAdmin;
import com.alsalor.sablecleanup.permissions.SablePerm;
import com.alsalor.sablecleanup.remote.RemoteCarry;
import com.alsalor.sablecleanup.remote.RemoteClipboard;
import com.alsalor.sablecleanup.remote.RemoteServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's network payloads and their handlers.
 */
public final class PayloadHandling
{
    /* === Per-payload rate limits ===
     *
     * Limits are kept per player and per payload key: reads keep only the newest request,
     * cheap mutations share one bursty bucket, and bulk jobs are refused while one is running. */

    private static final long READ_COOLDOWN = 20; // a list refresh: 1 s, newest wins
    /**
     * Ticks, on the same 20-per-second scale as READ_COOLDOWN, so a preview refresh is allowed
     * every half second.
     */
    private static final long PREVIEW_COOLDOWN = 10;
    /**
     * 100 ticks, so a cleanup scan runs at most once every 5 s per player, because it walks a
     * whole level.
     */
    private static final long FIND_COOLDOWN = 100;
    /**
     * 5 ticks, a quarter second, for telemetry subscriptions and remote look requests.
     */
    private static final long SUBSCRIBE_COOLDOWN = 5;

    /**
     * ACTION_COST is charged from the shared "action" bucket each time act or a remote grab goes
     * through.
     */
    private static final long ACTION_COST = 5;
    /**
     * The burst allowance is four times the cost, 4 × 5 = 20, so the bucket is sized for about
     * four cheap actions in a row.
     */
    private static final long ACTION_BURST = 4 * ACTION_COST;

    /**
     * 40 ticks is passed to RateLimits as the job cooldown with a burst of 0, so no allowance is
     * given beyond that single cooldown.
     */
    private static final long JOB_COOLDOWN = 40; // bulk work re-arms only after 2 s

    /** Sends only when the client registered the channel, so clients without the mod are
     *  left alone. */
    public static void send (ServerPlayer player, CustomPacketPayload payload)
    {
        // Server-bound registration is optional, so a connected client may lack any given channel,
        // and in that case the payload is simply not sent.
        if (hasChannel(player, payload.type()))
          PacketDistributor.sendToPlayer(player, payload);
    }

    /** Real players only: fake players have no real client connection. */
    public static boolean hasChannel (ServerPlayer player, CustomPacketPayload.Type<?> type)
    {
        // The FakePlayer test comes first, so the channel query only runs on the connection of a
        // real player.
        return !(player instanceof FakePlayer) && player.connection.hasChannel(type);
    }

    /** An idempotent read (list, preview) or subscription: coalesce to the newest request. */
    private static void read (IPayloadContext context, String key, long cooldown,
                              Consumer<ServerPlayer> work)
    {
        // NeoForge runs payload handlers off the main thread, and enqueueWork moves the permission
        // check and the world access onto the server thread.
        context.enqueueWork(() -> {
            // Senders that are not a ServerPlayer are ignored, and the work gets a typed player
            // for both the permission check and the reply.
            if (context.player() instanceof ServerPlayer player)
              RateLimits.INSTANCE.coalesce(player, key, cooldown, work);
          });
    }

    /** A cheap mutation: bursty, and the player is told when they are throttled. */
    private static void act (IPayloadContext context, Consumer<ServerPlayer> work)
    {
        // Every act call uses the same "action" key, so rule edits, renames, backup deletes and
        // row buttons all draw on one budget per player.
        context.enqueueWork(() -> {
            // The work only runs when allow succeeds, and the message template is handed to
            // RateLimits for the throttled case.
            if (context.player() instanceof ServerPlayer player
              && RateLimits.INSTANCE.allow(player, "action", ACTION_COST, ACTION_BURST,
                "Slow down: too many actions at once. Try again in {s}s."))
              work.accept(player);
          });
    }

    /** A mutation running longer world work: one at a time per player, with a cooldown between. */
    private static void job (IPayloadContext context, Consumer<ServerPlayer> work)
    {
        // Jobs are refused in two ways: while BulkJobs reports a job still running for the
        // player's UUID, and during the JOB_COOLDOWN window after one starts.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
              return;
            // The running check comes before allow, so a job refused because another is still
            // running does not spend the 2 s cooldown.
            if (BulkJobs.INSTANCE.running(player.getUUID()))
              RateLimits.INSTANCE.tell(player, "job", "Your last bulk job is still running. Wait for it to finish.");
            else if (RateLimits.INSTANCE.allow(player, "job", JOB_COOLDOWN, 0, "Wait {s}s before starting another job."))
              work.accept(player);
          });
    }

    @SubscribeEvent
    public void onRegisterPayloadHandlers (RegisterPayloadHandlersEvent event)
    {
        // The string "6" is the version passed to event.registrar. optional() lets a connection go
        // ahead even when the other side lacks these channels, which is why send checks
        // hasChannel.
        final PayloadRegistrar registrar = event.registrar("6").optional();

        registrar.playToServer(
          SubLevelActionPayload.TYPE,
          SubLevelActionPayload.STREAM_CODEC,
          PayloadHandling::handleAction
        );

        registrar.playToServer(
          BulkActionPayload.TYPE,
          BulkActionPayload.STREAM_CODEC,
          PayloadHandling::handleBulkAction
        );

        registrar.playToServer(
          RenameSubLevelPayload.TYPE,
          RenameSubLevelPayload.STREAM_CODEC,
          PayloadHandling::handleRename
        );

        registrar.playToServer(
          ReloadSubLevelListPayload.TYPE,
          ReloadSubLevelListPayload.STREAM_CODEC,
          PayloadHandling::handleReloadList
        );

        registrar.playToServer(
          DiagramRequestPayload.TYPE,
          DiagramRequestPayload.STREAM_CODEC,
          PayloadHandling::handleDiagramRequest
        );

        registrar.playToServer(
          SchematicListRequestPayload.TYPE,
          SchematicListRequestPayload.STREAM_CODEC,
          PayloadHandling::handleSchematicListRequest
        );

        registrar.playToServer(
          SchematicPreviewRequestPayload.TYPE,
          SchematicPreviewRequestPayload.STREAM_CODEC,
          PayloadHandling::handleSchematicPreviewRequest
        );

        registrar.playToServer(
          SchematicUploadPayload.TYPE,
          SchematicUploadPayload.STREAM_CODEC,
          PayloadHandling::handleSchematicUpload
        );

        registrar.playToServer(
          SchematicDeletePayload.TYPE,
          SchematicDeletePayload.STREAM_CODEC,
          PayloadHandling::handleSchematicDelete
        );

        registrar.playToServer(
          SchematicImportPayload.TYPE,
          SchematicImportPayload.STREAM_CODEC,
          PayloadHandling::handleSchematicImport
        );

        registrar.playToServer(
          SetRulePayload.TYPE,
          SetRulePayload.STREAM_CODEC,
          PayloadHandling::handleSetRule
        );

        // The log request is coalesced under the "log" key at READ_COOLDOWN and answers only
        // players who pass SablePerm.LOG.
        registrar.playToServer(
          ActionLogPayloads.Request.TYPE,
          ActionLogPayloads.Request.STREAM_CODEC,
          (payload, context) -> read(context, "log", READ_COOLDOWN, player -> {
              // ActionLog.recent builds the data from the player's server, and the reply still
              // goes through send's channel check.
              if (SablePerm.LOG.check(player))
                PayloadHandling.send(player, new ActionLogPayloads.Data(ActionLog.recent(player.server)));
          })
        );

        // The backup and cleanup handlers are always registered. The remote handlers are
        // registered only when SableStartup.remote() is on, so with it off those server-bound
        // types are never registered on this side.
        registerBackupHandlers(registrar);
        registerCleanupHandlers(registrar);
        if (SableStartup.remote())
          registerRemoteHandlers(registrar);

        // Starting a rescue counts as a bulk job, so it shares the one-at-a-time rule and the 2 s
        // cooldown with bulk actions, restores and pastes.
        registrar.playToServer(
          RescuePayloads.Start.TYPE,
          RescuePayloads.Start.STREAM_CODEC,
          (payload, context) -> job(context, player -> {
              // byName returns null for a mode name it does not know, and the guard below then
              // drops the request.
              StrandedRescue.Mode mode = StrandedRescue.Mode.byName(payload.mode());
              // Every mode needs RESCUE. The DELETE mode also needs DELETE, and the HERE mode also
              // needs MOVE, so a player can rescue without being able to delete or move.
              if (mode == null || !SablePerm.RESCUE.check(player)
                || (mode == StrandedRescue.Mode.DELETE && !SablePerm.DELETE.check(player))
                || (mode == StrandedRescue.Mode.HERE && !SablePerm.MOVE.check(player)))
                return;
              // The level id is resolved against the server, and an unknown id gives null, so
              // nothing starts.
              ServerLevel level = LevelIds.find(player.server, payload.levelId());
              if (level != null)
                StrandedRescue.INSTANCE.start(player.createCommandSourceStack(), level, payload.subLevelId(), mode);
          }));

        // A subscribe request goes to TelemetryService with no SablePerm check in this handler,
        // and repeats inside 5 ticks are coalesced.
        registrar.playToServer(
          TelemetryPayloads.Subscribe.TYPE,
          TelemetryPayloads.Subscribe.STREAM_CODEC,
          (payload, context) -> read(context, "telemetry", SUBSCRIBE_COOLDOWN,
              player -> TelemetryService.INSTANCE.subscribe(player, payload))
        );

        // The sender is passed straight to PermissionsAdmin.sendTable through the "permissions"
        // read key.
        registrar.playToServer(
          PermissionsAdminPayloads.Request.TYPE,
          PermissionsAdminPayloads.Request.STREAM_CODEC,
          (payload, context) -> read(context, "permissions", READ_COOLDOWN, PermissionsAdmin::sendTable));

        // Permission edits count as cheap actions and draw from the shared action bucket.
        registrar.playToServer(
          PermissionsAdminPayloads.Edit.TYPE,
          PermissionsAdminPayloads.Edit.STREAM_CODEC,
          (payload, context) -> act(context, player -> PermissionsAdmin.edit(player, payload)));

        // Client handler classes are referenced only inside this branch, so a dedicated server
        // registers the same types without using ClientPayloadHandlers.
        if (FMLEnvironment.dist.isClient())
        {
            registrar.playToClient(RulesPayload.TYPE, RulesPayload.STREAM_CODEC, ClientPayloadHandlers::handleRules);
            registrar.playToClient(ViewersPayload.TYPE, ViewersPayload.STREAM_CODEC, ClientPayloadHandlers::handleViewers);
            registrar.playToClient(ActionLogPayloads.Data.TYPE, ActionLogPayloads.Data.STREAM_CODEC, ClientPayloadHandlers::handleActionLog);
            registrar.playToClient(TelemetryPayloads.Telemetry.TYPE, TelemetryPayloads.Telemetry.STREAM_CODEC, ClientPayloadHandlers::handleTelemetry);
            registrar.playToClient(PermissionsPayload.TYPE, PermissionsPayload.STREAM_CODEC, ClientPayloadHandlers::handlePermissions);
            registrar.playToClient(PermissionsAdminPayloads.Data.TYPE, PermissionsAdminPayloads.Data.STREAM_CODEC, ClientPayloadHandlers::handlePermissionsAdmin);
            registrar.playToClient(OpenSableListPayload.TYPE, OpenSableListPayload.STREAM_CODEC, ClientPayloadHandlers::handleOpenList);
            registrar.playToClient(DiagramTooLargePayload.TYPE, DiagramTooLargePayload.STREAM_CODEC, ClientPayloadHandlers::handleDiagramTooLarge);
            registrar.playToClient(DiagramFailedPayload.TYPE, DiagramFailedPayload.STREAM_CODEC, ClientPayloadHandlers::handleDiagramFailed);
            registrar.playToClient(DiagramDataPayload.Chunk.TYPE, DiagramDataPayload.Chunk.STREAM_CODEC, ClientPayloadHandlers::handleDiagramChunk);
            registrar.playToClient(SchematicBearingWarningPayload.TYPE, SchematicBearingWarningPayload.STREAM_CODEC, ClientPayloadHandlers::handleSchematicBearingWarning);
            registrar.playToClient(DisassembleWarningPayload.TYPE, DisassembleWarningPayload.STREAM_CODEC, ClientPayloadHandlers::handleDisassembleWarning);
            registrar.playToClient(BackupPayloads.ListData.TYPE, BackupPayloads.ListData.STREAM_CODEC, ClientPayloadHandlers::handleBackupList);
            registrar.playToClient(RescuePayloads.Progress.TYPE, RescuePayloads.Progress.STREAM_CODEC, ClientPayloadHandlers::handleRescueProgress);
            registrar.playToClient(CleanupPayloads.Found.TYPE, CleanupPayloads.Found.STREAM_CODEC, ClientPayloadHandlers::handleCleanupFound);
            registrar.playToClient(BackupPayloads.PreviewData.TYPE, BackupPayloads.PreviewData.STREAM_CODEC, ClientPayloadHandlers::handleBackupPreview);
            registrar.playToClient(SchematicListDataPayload.TYPE, SchematicListDataPayload.STREAM_CODEC, ClientPayloadHandlers::handleSchematicListData);
            registrar.playToClient(SchematicPreviewDataPayload.Chunk.TYPE, SchematicPreviewDataPayload.Chunk.STREAM_CODEC, ClientPayloadHandlers::handleSchematicChunk);
            registrar.playToClient(SchematicUploadProgressPayload.TYPE, SchematicUploadProgressPayload.STREAM_CODEC, ClientPayloadHandlers::handleSchematicUploadProgress);
            registrar.playToClient(RemotePayloads.Info.TYPE, RemotePayloads.Info.STREAM_CODEC, ClientPayloadHandlers::handleRemoteInfo);
            registrar.playToClient(RemotePayloads.Ended.TYPE, RemotePayloads.Ended.STREAM_CODEC, ClientPayloadHandlers::handleRemoteEnded);
            registrar.playToClient(RemotePayloads.Clipboard.TYPE, RemotePayloads.Clipboard.STREAM_CODEC, ClientPayloadHandlers::handleRemoteClipboard);
        }
        else
        {
            // A dedicated server still has to register the client-bound payloads; their
            // handlers never run here, so they get a no-op.
            registrar.playToClient(RulesPayload.TYPE, RulesPayload.STREAM_CODEC, PayloadHandling::noOp);
            // This list should track the client branch above type for type, so that both sides
            // agree on the set of client-bound channels.
            registrar.playToClient(ViewersPayload.TYPE, ViewersPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(ActionLogPayloads.Data.TYPE, ActionLogPayloads.Data.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(TelemetryPayloads.Telemetry.TYPE, TelemetryPayloads.Telemetry.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(PermissionsPayload.TYPE, PermissionsPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(PermissionsAdminPayloads.Data.TYPE, PermissionsAdminPayloads.Data.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(OpenSableListPayload.TYPE, OpenSableListPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(DiagramTooLargePayload.TYPE, DiagramTooLargePayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(DiagramFailedPayload.TYPE, DiagramFailedPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(DiagramDataPayload.Chunk.TYPE, DiagramDataPayload.Chunk.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(SchematicBearingWarningPayload.TYPE, SchematicBearingWarningPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(DisassembleWarningPayload.TYPE, DisassembleWarningPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(BackupPayloads.ListData.TYPE, BackupPayloads.ListData.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(RescuePayloads.Progress.TYPE, RescuePayloads.Progress.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(CleanupPayloads.Found.TYPE, CleanupPayloads.Found.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(BackupPayloads.PreviewData.TYPE, BackupPayloads.PreviewData.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(SchematicListDataPayload.TYPE, SchematicListDataPayload.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(SchematicPreviewDataPayload.Chunk.TYPE, SchematicPreviewDataPayload.Chunk.STREAM_CODEC, PayloadHandling::noOp);
            registrar.playToClient(SchematicUploadProgressPayload.TYPE, SchematicUploadProgressPayload.STREAM_CODEC, PayloadHandling::noOp);
            // The remote client-bound types are registered here under the same startup switch that
            // guards registerRemoteHandlers.
            if (SableStartup.remote())
            {
                registrar.playToClient(RemotePayloads.Info.TYPE, RemotePayloads.Info.STREAM_CODEC, PayloadHandling::noOp);
                registrar.playToClient(RemotePayloads.Ended.TYPE, RemotePayloads.Ended.STREAM_CODEC, PayloadHandling::noOp);
                registrar.playToClient(RemotePayloads.Clipboard.TYPE, RemotePayloads.Clipboard.STREAM_CODEC, PayloadHandling::noOp);
            }
        }
    }

    /**
     * One generic method fits every playToClient handler signature, so a single reference serves
     * every client-bound type.
     */
    private static <T extends CustomPacketPayload> void noOp (T payload, IPayloadContext context)
    {
    }

    /**
     * Sends the live sub-level list for the requested level.
     */
    private static void handleReloadList (ReloadSubLevelListPayload payload, IPayloadContext context)
    {
        // A list reload uses SablePerm.OPEN, the same permission as the diagram and schematic
        // reads, and the level id comes from the payload.
        read(context, "list", READ_COOLDOWN, player -> {
            if (SablePerm.OPEN.has(player))
              SubLevelListBuilder.buildAndSend(player, payload.levelId());
        });
    }

    /**
     * Sets one server rule or editable limit, logs it and sends the updated rules snapshot
     * back to the player. Bursty like the row buttons.
     */
    private static void handleSetRule (SetRulePayload payload, IPayloadContext context)
    {
        // Rule changes use the shared action bucket, so a burst of toggles is throttled like any
        // other cheap action.
        act(context, player -> {
            if (!SablePerm.RULES.check(player))
              return;

            // The same id is looked up both as a boolean rule and as an editable limit. If both
            // match, the rule branch wins.
            final SableRule rule = SableRule.byId(payload.ruleId());
            final SableLimits.Editable limit = SableLimits.Editable.byId(payload.ruleId());
            final String label, value;
            if (rule != null)
            {
                // Any non-zero value turns a rule on, so a value of 3 is logged as "on" and a
                // value of 0 as "off".
                rule.set(payload.value() != 0);
                label = rule.label;
                value = payload.value() != 0 ? "on" : "off";
            }
            else if (limit != null)
            {
                // The logged value is read back with limit.get() after the set, so the log records
                // what the limit now holds rather than the raw payload number.
                limit.set(payload.value());
                label = limit.label;
                value = Integer.toString(limit.get());
            }
            else
              return; // unknown id: nothing to change

            // The log entry and the fresh snapshot only happen after a known id was applied,
            // because the unknown-id branch returns early.
            ActionLog.record(player.server, player.getGameProfile().getName(), "set rule", label, "", value);
            PayloadHandling.send(player, new RulesPayload(SableRule.snapshot()));
        });
    }

    private static void handleAction (SubLevelActionPayload payload, IPayloadContext context)
    {
        // The permission needed depends on the action being requested, through
        // SablePerm.forAction.
        act(context, player -> {
            if (SablePerm.forAction(payload.action()).check(player))
              SubLevelActionExecutor.execute(player.createCommandSourceStack(), payload);
        });
    }

    private static void handleBulkAction (BulkActionPayload payload, IPayloadContext context)
    {
        // Bulk actions run as a job and need two permissions: BULK, plus the permission for the
        // chosen action.
        job(context, player -> {
            if (SablePerm.BULK.check(player) && SablePerm.forAction(payload.action()).check(player))
              SubLevelActionExecutor.executeBulk(player.createCommandSourceStack(), payload);
        });
    }

    private static void handleRename (RenameSubLevelPayload payload, IPayloadContext context)
    {
        act(context, player -> {
            if (SablePerm.RENAME.check(player))
              SubLevelActionExecutor.executeRename(player.createCommandSourceStack(), payload);
        });
    }

    /**
     * A viewer asked for a diagram. Throttling is left to
     * {@link DiagramRequestLimiter}.
     */
    private static void handleDiagramRequest (DiagramRequestPayload payload, IPayloadContext context)
    {
        // Diagram requests skip the RateLimits wrappers and have their own enqueueWork, because
        // DiagramRequestLimiter does the pacing.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && SablePerm.OPEN.has(player))
              DiagramRequestLimiter.INSTANCE.submit(player, payload);
        });
    }

    /** The schematic browser's list request. Same coalescing as the backups list — one read per
     *  second per player, newest wins. */
    private static void handleSchematicListRequest (SchematicListRequestPayload payload, IPayloadContext context)
    {
        read(context, "schematic-list", READ_COOLDOWN, player -> {
            if (SablePerm.OPEN.has(player))
              SchematicBrowser.handleListRequest(player);
        });
    }

    /** A preview-panel selection in the schematic browser. */
    private static void handleSchematicPreviewRequest (SchematicPreviewRequestPayload payload, IPayloadContext context)
    {
        // The coalescing key is separate from the list key, so a preview request never pushes out
        // a pending list read.
        read(context, "schematic-preview", PREVIEW_COOLDOWN, player -> {
            if (SablePerm.OPEN.has(player))
              SchematicBrowser.handlePreviewRequest(player, payload);
        });
    }

    /** A schematic upload from the browser. */
    private static void handleSchematicUpload (SchematicUploadPayload payload, IPayloadContext context)
    {
        // Uploads, deletes and imports all need SCHEMATIC_MANAGE and share the action bucket, so
        // each upload request costs as much as one button press.
        act(context, player -> {
            if (SablePerm.SCHEMATIC_MANAGE.check(player))
              SchematicBrowser.handleUploadRequest(player, payload);
        });
    }

    /** Deletes a schematic from the browser's library. */
    private static void handleSchematicDelete (SchematicDeletePayload payload, IPayloadContext context)
    {
        act(context, player -> {
            if (SablePerm.SCHEMATIC_MANAGE.check(player))
              SchematicBrowser.handleDeleteRequest(player, payload);
        });
    }

    /** Imports a schematic from the browser. */
    private static void handleSchematicImport (SchematicImportPayload payload, IPayloadContext context)
    {
        act(context, player -> {
            if (SablePerm.SCHEMATIC_MANAGE.check(player))
              SchematicBrowser.handleImportRequest(player, payload);
        });
    }

    /**
     * Registered only when remote mode is on. The client-bound remote types are gated the same way
     * on a dedicated server.
     */
    private static void registerRemoteHandlers (PayloadRegistrar registrar)
    {
        // Grabbing is a cheap mutation: ACTION's bursty bucket.
        registrar.playToServer(
          RemotePayloads.Grab.TYPE,
          RemotePayloads.Grab.STREAM_CODEC,
          (payload, context) -> context.enqueueWork(() -> {
              // The "action" key is the same one act uses, so grabs and ordinary actions drain one
              // bucket.
              if (context.player() instanceof ServerPlayer player)
              {
                  // A null message tells allow not to send its own text, so the only reply on
                  // refusal is RemoteCarry.refuse with the sub-level id.
                  if (RateLimits.INSTANCE.allow(player, "action", ACTION_COST, ACTION_BURST, null))
                    RemoteServer.grab(player, payload);
                  else
                    RemoteCarry.INSTANCE.refuse(player, payload.subLevelId(), "Slow down: too many actions at once.");
              }
          }));

        // Hold targets stream in continuously: ones over the rate are silently dropped.
        registrar.playToServer(
          RemotePayloads.Hold.TYPE,
          RemotePayloads.Hold.STREAM_CODEC,
          (payload, context) -> context.enqueueWork(() -> {
              // The hold is applied only when take returns 0 for the "remote-hold" key with
              // arguments 1 and 20. Any other result drops that update without a message.
              if (context.player() instanceof ServerPlayer player
                && RateLimits.INSTANCE.take(player, "remote-hold", 1, 20) == 0)
                RemoteCarry.INSTANCE.hold(player, payload.goal(), payload.orientation());
          }));

        registrar.playToServer(
          RemotePayloads.Drop.TYPE,
          RemotePayloads.Drop.STREAM_CODEC,
          (payload, context) -> context.enqueueWork(() -> {
              // Drops go through with no rate key, so a release request is never lost to
              // throttling.
              if (context.player() instanceof ServerPlayer player)
                RemoteCarry.INSTANCE.stop(player, payload.freeze());
          }));

        registrar.playToServer(
          RemotePayloads.Look.TYPE,
          RemotePayloads.Look.STREAM_CODEC,
          (payload, context) -> read(context, "remote-look", SUBSCRIBE_COOLDOWN, player -> {
              // Look requests are coalesced per player at 5 ticks, and only players with OPEN get
              // a reply.
              if (SablePerm.OPEN.has(player))
                RemoteServer.look(player, payload.subLevelId());
          }));

        registrar.playToServer(
          RemotePayloads.Copy.TYPE,
          RemotePayloads.Copy.STREAM_CODEC,
          (payload, context) -> act(context, player -> {
              // Copying a sub-level needs the SCHEMATIC permission and counts as a cheap action.
              if (SablePerm.SCHEMATIC.check(player))
                RemoteClipboard.INSTANCE.copy(player, payload.subLevelId());
          }));

        registrar.playToServer(
          RemotePayloads.Paste.TYPE,
          RemotePayloads.Paste.STREAM_CODEC,
          (payload, context) -> job(context, player -> {
              // Pasting runs as a job and needs RESTORE. It only goes ahead when
              // RemotePayloads.finite accepts the requested center.
              if (SablePerm.RESTORE.check(player) && RemotePayloads.finite(payload.center()))
                RemoteClipboard.INSTANCE.paste(player, payload.center(), payload.turns());
          }));
    }

    /** Caller is on the server thread. */
    private static void sendBackupList (ServerPlayer player)
    {
        // The full list is loaded first, then cut to the first MAX_ENTRIES entries with subList.
        final List<SubLevelBackups.Entry> all = SubLevelBackups.list(player.server);
        // Math.min keeps the end index in range when there are fewer entries than the cap, so a
        // short list is sent whole.
        PayloadHandling.send(player, new BackupPayloads.ListData(
          all.subList(0, Math.min(all.size(), BackupPayloads.ListData.MAX_ENTRIES))));
    }

    private static void registerBackupHandlers (PayloadRegistrar registrar)
    {
        // The backup list is gated by RESTORE, the same permission that restoring and deleting
        // backups need.
        registrar.playToServer(
          BackupPayloads.ListRequest.TYPE,
          BackupPayloads.ListRequest.STREAM_CODEC,
          (payload, context) -> read(context, "backup-list", READ_COOLDOWN, player -> {
              if (SablePerm.RESTORE.check(player))
                sendBackupList(player);
          })
        );

        registrar.playToServer(
          BackupPayloads.PreviewRequest.TYPE,
          BackupPayloads.PreviewRequest.STREAM_CODEC,
          (payload, context) -> read(context, "backup-preview", PREVIEW_COOLDOWN, player -> {
              if (!SablePerm.RESTORE.check(player))
                return;

              // SubLevelBackups.file resolves the client-supplied name. A null result sends
              // nothing back and shows no message.
              final Path file = SubLevelBackups.file(player.server, payload.fileName());
              try
              {
                  // The size is checked before readAllBytes, so an oversized backup is never
                  // loaded into memory just to be refused.
                  if (file != null && Files.size(file) > BackupPayloads.PreviewData.MAX_BYTES)
                    player.sendSystemMessage(Component.literal("That backup is too big to preview."));
                  else if (file != null)
                    PayloadHandling.send(player, new BackupPayloads.PreviewData(payload.fileName(), Files.readAllBytes(file)));
              }
              catch (IOException e)
              {
                  // I/O errors from either the size query or the read are shown to the player as a
                  // chat message.
                  player.sendSystemMessage(Component.literal("Couldn't read that backup: " + e.getMessage()));
              }
          })
        );

        registrar.playToServer(
          BackupPayloads.Restore.TYPE,
          BackupPayloads.Restore.STREAM_CODEC,
          (payload, context) -> job(context, player -> {
              // A restore is a job, so it waits on any running bulk job and on the 2 s cooldown.
              // The whereItWas flag from the payload goes straight to SubLevelRestore.
              if (SablePerm.RESTORE.check(player))
                SubLevelRestore.restore(player.createCommandSourceStack(), payload.fileName(), payload.whereItWas());
          })
        );

        registrar.playToServer(
          BackupPayloads.Delete.TYPE,
          BackupPayloads.Delete.STREAM_CODEC,
          (payload, context) -> act(context, player -> {
              if (!SablePerm.RESTORE.check(player))
                return;

              final Path file = SubLevelBackups.file(player.server, payload.fileName());
              try
              {
                  // deleteIfExists returns false when the file is already gone, and in that case
                  // nothing is logged.
                  if (file != null && Files.deleteIfExists(file))
                    ActionLog.record(player.server, player.getGameProfile().getName(),
                      "delete backup", payload.fileName(), "", "deleted");
              }
              catch (IOException e)
              {
                  player.sendSystemMessage(Component.literal("Couldn't delete that backup: " + e.getMessage()));
              }
              // The list is sent again after a success, after a missing file and after an I/O
              // error, so the client's view always refreshes.
              sendBackupList(player);
          })
        );
    }

    private static void registerCleanupHandlers (PayloadRegistrar registrar)
    {
        // An idempotent scan of the player's level: coalesced like the other reads.
        registrar.playToServer(
          CleanupPayloads.Find.TYPE,
          CleanupPayloads.Find.STREAM_CODEC,
          (payload, context) -> read(context, "cleanup-find", FIND_COOLDOWN, player -> {
              // Finding cleanup candidates needs BULK, because the rows are meant for bulk
              // removal.
              if (!SablePerm.BULK.check(player))
                return;

              // The scan only covers the level the player is standing in, not one chosen by the
              // client.
              final ServerLevel level = player.serverLevel();
              final SubLevelCreatorData owners = SubLevelCreatorData.getOrCreate(level);
              // The day count is raised to at least 1, so 0 or a negative value scans as 1 day.
              // The reply still echoes payload.days() unchanged.
              final List<CleanupPayloads.Row> rows = CleanupPolicy.find(level, Math.max(1, payload.days()))
                .stream()
                .map(candidate -> {
                    // A sub-level with no recorded owner shows an empty owner column. Otherwise
                    // the column reads as the owner name followed by the source label in
                    // parentheses.
                    final SubLevelOwner owner = owners.getOwner(candidate.id());
                    return new CleanupPayloads.Row(candidate.id(), candidate.label(),
                      owner == null ? "" : owner.name() + " (" + owner.source().label() + ")",
                      candidate.idleDays(), candidate.pos());
                })
                .toList();
              // The rows are built as an unmodifiable list with toList and sent together with the
              // requested day count.
              PayloadHandling.send(player, new CleanupPayloads.Found(payload.days(), rows));
          })
        );
    }
}
