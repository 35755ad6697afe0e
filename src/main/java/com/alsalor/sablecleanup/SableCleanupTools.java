/*
 * Wires the mod into the game: the constructor registers event listeners on the game event bus,
 * payload handling and config listeners on the mod event bus, and the client, server and startup
 * config files. It also builds the command tree. The bare command opens the sub-level list, and
 * the subcommands hand out the remote and assign, list and author roles. Every subcommand is gated
 * through canUse. Each role change is written to ActionLog and echoed to the source with
 * sendSuccess's broadcast flag set.
 */
package com.alsalor.sablecleanup;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.logging.LogUtils;
import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.actions.BulkJobs;
import com.alsalor.sablecleanup.actions.OwnerNotices;
import com.alsalor.sablecleanup.actions.RagdollCleaner;
import com.alsalor.sablecleanup.actions.StrandedRescue;
import com.alsalor.sablecleanup.actions.SubLevelListBuilder;
import com.alsalor.sablecleanup.command.SableCommands;
import com.alsalor.sablecleanup.config.SableCleanupConfig;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.config.SableStartup;
import com.alsalor.sablecleanup.diagram.DiagramRequestLimiter;
import com.alsalor.sablecleanup.diagram.SchematicUploads;
import com.alsalor.sablecleanup.diagram.TelemetryService;
import com.alsalor.sablecleanup.lifetime.MachinePlacers;
import com.alsalor.sablecleanup.lifetime.MovementWatcher;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RateLimits;
import com.alsalor.sablecleanup.permissions.SablePerm;
import com.alsalor.sablecleanup.permissions.SableRoles;
import com.alsalor.sablecleanup.remote.RemoteCarry;
import com.alsalor.sablecleanup.remote.RemoteClipboard;
import com.alsalor.sablecleanup.remote.RemoteContent;
import com.alsalor.sablecleanup.unloaded.UnloadedSubLevelLoader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;

/**
 * The loader constructs this class once with the mod's own event bus and container, and the
 * constructor does all registration.
 */
@Mod(SableCleanupTools.MODID)
public class SableCleanupTools {
    public static final String MODID = "sablecleanup";
    /**
     * Shared logger; Perf writes its [perf] lines through it as well.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Order matters here: the startup config spec is registered before SableStartup.remote() is
     * read below, and the remote's game-bus handlers and content are only registered when that
     * check passes.
     */
    public SableCleanupTools(IEventBus modEventBus, ModContainer modContainer) {
        // Register ourselves for server and other game events we are interested in.
        NeoForge.EVENT_BUS.register(this);
        // Singletons are registered through their INSTANCE or LISTENER fields, while these two
        // listener classes get a fresh instance each.
        NeoForge.EVENT_BUS.register(new SubLevelContainerListener());
        NeoForge.EVENT_BUS.register(UnloadedSubLevelLoader.INSTANCE);
        NeoForge.EVENT_BUS.register(TelemetryService.INSTANCE);
        NeoForge.EVENT_BUS.register(DiagramRequestLimiter.INSTANCE);
        NeoForge.EVENT_BUS.register(RateLimits.INSTANCE);
        NeoForge.EVENT_BUS.register(SchematicUploads.INSTANCE);
        NeoForge.EVENT_BUS.register(RagdollCleaner.INSTANCE);
        NeoForge.EVENT_BUS.register(BulkJobs.INSTANCE);
        NeoForge.EVENT_BUS.register(StrandedRescue.INSTANCE);
        NeoForge.EVENT_BUS.register(MovementWatcher.INSTANCE);
        NeoForge.EVENT_BUS.register(OwnerNotices.LISTENER);
        NeoForge.EVENT_BUS.register(new SubLevelCreatorData.Listener());
        NeoForge.EVENT_BUS.register(new MachinePlacers.Listener());

        modContainer.registerConfig(ModConfig.Type.STARTUP, SableStartup.SPEC);
        // The remote and its handlers only exist when enabled in the startup config.
        if (SableStartup.remote()) {
            NeoForge.EVENT_BUS.register(RemoteCarry.INSTANCE);
            NeoForge.EVENT_BUS.register(RemoteClipboard.INSTANCE);
            RemoteContent.register(modEventBus);
        }
        // Payload handlers go on the mod event bus, not the game bus used above.
        modEventBus.register(new PayloadHandling());
        // Role definitions are re-read whenever a config loads or reloads.
        modEventBus.addListener(ModConfigEvent.Loading.class, e -> SableRoles.onConfig(e.getConfig()));
        modEventBus.addListener(ModConfigEvent.Reloading.class, e -> SableRoles.onConfig(e.getConfig()));
        modContainer.registerConfig(ModConfig.Type.CLIENT, SableCleanupConfig.SPEC);
        // SableRule keeps the default server config file, while roles and limits get explicit file
        // names so the three SERVER specs sit in separate files.
        modContainer.registerConfig(ModConfig.Type.SERVER, SableRule.SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, SableRoles.SPEC, "sablecleanup-roles.toml");
        modContainer.registerConfig(ModConfig.Type.SERVER, SableLimits.SPEC, "sablecleanup-limits.toml");
    }

    /** Declares every Sable Cleanup permission node. */
    @SubscribeEvent
    public void onPermissionNodes(PermissionGatherEvent.Nodes event) {
        // Every SablePerm value is declared, so adding an enum constant is enough to expose its
        // node.
        for (SablePerm perm : SablePerm.values()) {
            event.addNodes(perm.node);
        }
    }

    /** Players are checked against the permission node; other sources need
     *  permission level 2. */
    public static boolean canUse(CommandSourceStack source, SablePerm perm) {
        // Console, command blocks and other non-player sources have no player and must pass
        // permission level 2. Players are judged only by perm.has, so their vanilla op level isn't
        // consulted here.
        ServerPlayer player = source.getPlayer();
        return player == null ? source.hasPermission(2) : perm.has(player);
    }

    /**
     * Brigadier's requires predicates both hide a subcommand from suggestions and block running
     * it. The remote subcommand therefore disappears entirely when the startup remote flag is off
     * or the source isn't a player.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(SableCommands.tree()
                .executes(this::executeOpenList)
                // Gives the calling player a remote item.
                .then(Commands.literal("remote")
                        .requires(source -> SableStartup.remote() && source.getPlayer() != null
                                && canUse(source, SablePerm.OPEN))
                        .executes(this::executeGiveRemote))
                .then(Commands.literal("assign")
                        .requires(source -> canUse(source, SablePerm.ROLES))
                        .then(Commands.argument("players", GameProfileArgument.gameProfile())
                                .then(Commands.argument("role", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Stream.concat(SableRoles.roles().keySet().stream(), Stream.of("none")), builder))
                                        .executes(this::executeAssign))))
                .then(Commands.literal("remove")
                        .requires(source -> canUse(source, SablePerm.ROLES))
                        .then(Commands.argument("players", GameProfileArgument.gameProfile())
                                .executes(this::executeRemove)))
                .then(Commands.literal("roles")
                        .requires(source -> canUse(source, SablePerm.ROLES))
                        .executes(this::executeListRoles))
                // Role authoring from chat: create, delete, grant and revoke.
                .then(Commands.literal("role")
                        .requires(source -> canUse(source, SablePerm.ROLES))
                        .then(Commands.literal("create")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(this::executeCreateRole)))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(SableRoles.roles().keySet(), builder))
                                        .executes(this::executeDeleteRole)))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(SableRoles.roles().keySet(), builder))
                                .then(Commands.literal("grant")
                                        .then(Commands.argument("permission", StringArgumentType.greedyString())
                                                .suggests(SableCleanupTools::suggestPermissions)
                                                .executes(ctx -> executeEditRole(ctx, true))))
                                .then(Commands.literal("revoke")
                                        .then(Commands.argument("permission", StringArgumentType.greedyString())
                                                .suggests(SableCleanupTools::suggestPermissions)
                                                .executes(ctx -> executeEditRole(ctx, false))))))
        );
    }

    /**
     * Offers "*" plus every SablePerm id, which is the same set executeEditRole accepts.
     */
    private static CompletableFuture<Suggestions> suggestPermissions(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(
                Stream.concat(Stream.of("*"), Arrays.stream(SablePerm.values()).map(p -> p.id)), builder);
    }

    /**
     * Clears each listed player's role and returns how many profiles were named, whether or not
     * they held a role; two players give 2.
     */
    private int executeRemove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SableRoles.Assignments assignments = SableRoles.Assignments.get(ctx.getSource().getServer());
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "players");
        for (GameProfile profile : profiles) {
            // The old entry is read before set() overwrites it, so the message and log can name
            // the role that was removed.
            SableRoles.Assignments.Entry old = assignments.get(profile.getId());
            assignments.set(profile.getId(), profile.getName(), null);
            // An entry whose role is the empty string counts as having no role, the same as a
            // missing entry.
            String what = old != null && !old.role().isEmpty()
                    ? "Removed " + profile.getName() + "'s Sable Cleanup role \"" + old.role() + "\""
                    : profile.getName() + " had no Sable Cleanup role";
            ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(what + "."), true);
            ActionLog.record(ctx.getSource().getServer(), ctx.getSource().getTextName(),
                    "roles", profile.getName(), "", what);
        }
        return profiles.size();
    }

    private int executeCreateRole(CommandContext<CommandSourceStack> ctx) {
        // The name is lowercased before validation, so "Builder" is stored as "builder" and can't
        // clash with it.
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        // "none" must stay unassignable — it is the removal sentinel in /sablecleanup assign.
        if (!name.matches("[a-z0-9_-]+") || name.equals("none")) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Role names use letters, digits, _ and - (and can't be \"none\")."));
            return 0;
        }
        // A duplicate name fails without touching the existing role's permissions.
        if (SableRoles.roles().containsKey(name)) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Role \"" + name + "\" already exists."));
            return 0;
        }
        // A new role starts with an empty permission set, so creating it grants nothing until
        // grant is used.
        SableRoles.putRole(name, Set.of());
        ActionLog.record(ctx.getSource().getServer(), ctx.getSource().getTextName(),
                "roles", "role " + name, "", "created");
        ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Created role \"" + name + "\" with no permissions. Add some with "
                + "/sablecleanup role " + name + " grant <permission>."), true);
        return 1;
    }

    /**
     * deleteRole returning false means no role by that name existed, and nothing is logged.
     */
    private int executeDeleteRole(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        if (!SableRoles.deleteRole(name)) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal("No role \"" + name + "\"."));
            return 0;
        }
        // Holders are counted after the deletion because player assignments are kept apart from
        // role definitions and still carry the deleted name. The count only feeds the warning
        // text.
        long holders = SableRoles.Assignments.get(ctx.getSource().getServer()).all().values().stream()
                .filter(e -> e.role().equals(name)).count();
        ActionLog.record(ctx.getSource().getServer(), ctx.getSource().getTextName(),
                "roles", "role " + name, "", "deleted");
        ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Deleted role \"" + name + "\"."
                + (holders > 0 ? " " + holders + " player(s) still assigned to it now have no permissions until reassigned." : "")),
                true);
        return 1;
    }

    /**
     * Shared by grant and revoke. The role must exist and the permission must be "*" or a known
     * id, and a change is only saved and logged when the set actually changed.
     */
    private int executeEditRole(CommandContext<CommandSourceStack> ctx, boolean grant) {
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        // Lowercased like the role name, so ids compare in lowercase against SablePerm.byId and
        // the stored set.
        String permission = StringArgumentType.getString(ctx, "permission").toLowerCase(Locale.ROOT);
        Set<String> perms = SableRoles.roles().get(name);
        if (perms == null) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "No role \"" + name + "\". Create it with /sablecleanup role create " + name + "."));
            return 0;
        }
        // "*" bypasses the byId lookup; any other unknown id is rejected before the set is
        // touched.
        if (!permission.equals("*") && SablePerm.byId(permission) == null) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown permission \"" + permission + "\"."));
            return 0;
        }
        // Set.add returns false when the permission is already present and remove returns false
        // when it is absent. Granting "edit" twice therefore saves once and reports "already had"
        // the second time.
        boolean changed = grant ? perms.add(permission) : perms.remove(permission);
        if (changed) {
            SableRoles.putRole(name, perms);
            ActionLog.record(ctx.getSource().getServer(), ctx.getSource().getTextName(),
                    "roles", "role " + name, "", (grant ? "granted " : "revoked ") + permission);
        }
        // Built from the set after the edit, so the reply shows the role's permissions as they now
        // stand.
        String now = perms.isEmpty() ? "(nothing)" : String.join(", ", perms);
        ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                (changed
                        ? (grant ? "Granted " : "Revoked ") + permission + (grant ? " to " : " from ") + "role \"" + name + "\""
                        : "Role \"" + name + "\" " + (grant ? "already had " : "didn't have ") + permission)
                + ". Now: " + now + ". Players see the change next time they open the menu."), true);
        // Returns 1 only when something changed, so a no-op grant or revoke counts as an
        // unsuccessful run.
        return changed ? 1 : 0;
    }

    /**
     * Reachable only through the remote literal, whose requires check guarantees the remote is
     * enabled and the source is a player.
     */
    private int executeGiveRemote(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        net.minecraft.world.item.ItemStack remote = new net.minecraft.world.item.ItemStack(RemoteContent.REMOTE.get());
        // When the inventory can't take the stack it is dropped at the player, so the remote isn't
        // lost on a full inventory.
        if (!player.getInventory().add(remote)) {
            player.drop(remote, false);
        }
        ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Here's your remote. Point it at a build and right-click to grab it, left-click to freeze it, "
                + "or sneak and right-click for the buttons."), false);
        return 1;
    }

    /**
     * Sends the list for the dimension of the command source's level, which is the player's own
     * dimension unless the command was redirected.
     */
    private int executeOpenList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        SubLevelListBuilder.buildAndSend(player,
                ctx.getSource().getLevel().dimension().location());
        return 1;
    }

    /**
     * Assigns one role to every listed player, with "none" acting as the removal sentinel. Returns
     * the number of profiles handled.
     */
    private int executeAssign(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "players");
        String role = StringArgumentType.getString(ctx, "role").toLowerCase(Locale.ROOT);
        boolean clear = role.equals("none");
        // The role is validated before the assignment data is loaded, so an unknown role changes
        // nobody. The reply lists the valid names plus none.
        if (!clear && !SableRoles.roles().containsKey(role)) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                    "Unknown role \"" + role + "\". Roles: " + String.join(", ", SableRoles.roles().keySet())
                    + " (or none). Define roles in config/sablecleanup-roles.toml."));
            return 0;
        }
        SableRoles.Assignments assignments = SableRoles.Assignments.get(ctx.getSource().getServer());
        for (GameProfile profile : profiles) {
            // A null role clears the assignment, the same call executeRemove makes.
            assignments.set(profile.getId(), profile.getName(), clear ? null : role);
            String what = clear ? "Removed the Sable Cleanup role from " + profile.getName()
                    : "Gave " + profile.getName() + " the Sable Cleanup role \"" + role + "\"";
            ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(what + "."), true);
            ActionLog.record(ctx.getSource().getServer(), ctx.getSource().getTextName(),
                    "roles", profile.getName(), "", what);
        }
        return profiles.size();
    }

    /**
     * Prints one line per role with its permissions joined by commas, then a single line
     * summarising every player assignment.
     */
    private int executeListRoles(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Sable Cleanup roles:"), false);
        for (Map.Entry<String, Set<String>> role : SableRoles.roles().entrySet()) {
            // A role with no permissions prints its name followed by nothing after the colon.
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "  " + role.getKey() + ": " + String.join(", ", role.getValue())), false);
        }
        // Each assignment shows the stored player name, its role or "(no role)" when empty, and a
        // count of per-player overrides when there are any.
        Map<java.util.UUID, SableRoles.Assignments.Entry> assigned =
                SableRoles.Assignments.get(source.getServer()).all();
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(assigned.isEmpty()
                ? "No players assigned yet (operators have every permission)."
                : "Assigned: " + String.join(", ", assigned.values().stream()
                        .map(e -> e.name() + " = " + (e.role().isEmpty() ? "(no role)" : e.role())
                                + (e.overrides().isEmpty() ? "" : " +" + e.overrides().size() + " override(s)"))
                        .toList())), false);
        return 1;
    }
}
