/*
 * Builds the Brigadier tree behind /sablecleanup and routes each verb to a handler that reports
 * back through the command source's chat feedback. Every node checks a SablePerm through
 * SableCleanupTools.canUse, and a node that fails its check hides its whole subtree. Single-target
 * verbs first turn the "sublevel" string into a Found by scanning the SubLevelLocationData of
 * every loaded ServerLevel. They then pass that level and uuid to the action executor, the
 * stranded-rescue job, rename or the owner data. Listing and info only read per-level saved data,
 * while cleanup either previews CleanupPolicy candidates or starts one BulkJobs run per dimension.
 * Backup verbs delegate to SubLevelBackups and SubLevelRestore, and the only shared state is the
 * static DATE formatter.
 */
package com.alsalor.sablecleanup.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.actions.BulkJobs;
import com.alsalor.sablecleanup.actions.CleanupPolicy;
import com.alsalor.sablecleanup.actions.StrandedRescue;
import com.alsalor.sablecleanup.actions.SubLevelActionExecutor;
import com.alsalor.sablecleanup.actions.SubLevelBackups;
import com.alsalor.sablecleanup.actions.SubLevelLockData;
import com.alsalor.sablecleanup.actions.SubLevelModerationFlags;
import com.alsalor.sablecleanup.actions.SubLevelRestore;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLifetimeData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.network.RenameSubLevelPayload;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.permissions.SablePerm;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code /sablecleanup}: a verb tree for managing sub-levels from the command line.
 * Sub-levels are named in arguments by short id or by rename label, with a uuid fast path that works
 * across dimensions.
 */
public final class SableCommands {
    /**
     * Formats creation times as abbreviated month, day and 24-hour time in the JVM's default time
     * zone; only info uses it, and the instance is shared by every call.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("MMM d HH:mm", Locale.ROOT);

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SableCommands() {}

    /**
     * A resolved target: the level whose location data knows the id, the id itself, and its rename
     * label, which is null for an unnamed sub-level.
     */
    private record Found(ServerLevel level, UUID id, String label) {}

    /**
     * Assembles the whole tree; the root needs OPEN, and each verb adds its own permission on top
     * of that.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // Note that resetmomentum is gated by FREEZE, that a bare rescue and "rescue restore" both
        // use Mode.BACK, and that "rescue remove" also needs DELETE. Viewing an owner needs only
        // OPEN, but naming a new one needs ROLES. Cleanup appears only with BULK plus DELETE or
        // DISASSEMBLE, and its days argument is limited to 1 through 3650.
        return Commands.literal("sablecleanup")
                .requires(source -> SableCleanupTools.canUse(source, SablePerm.OPEN))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx, ""))
                        .then(Commands.argument("search", StringArgumentType.greedyString())
                                .executes(ctx -> list(ctx, StringArgumentType.getString(ctx, "search")))))
                .then(Commands.literal("info").then(subLevel().executes(SableCommands::info)))
                .then(action("delete", SablePerm.DELETE, SubLevelAction.DELETE))
                .then(Commands.literal("disassemble")
                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.DISASSEMBLE))
                        .then(subLevel().executes(ctx -> act(ctx, SubLevelAction.DISASSEMBLE, false))
                                .then(Commands.literal("force").executes(ctx -> act(ctx, SubLevelAction.DISASSEMBLE, true)))))
                .then(action("freeze", SablePerm.FREEZE, SubLevelAction.TOGGLE_FREEZE))
                .then(action("boot", SablePerm.BOOT, SubLevelAction.TOGGLE_BOOT))
                .then(action("guard", SablePerm.GUARD, SubLevelAction.TOGGLE_SAFEGUARD))
                .then(action("ignore", SablePerm.IGNORE, SubLevelAction.TOGGLE_IGNORE))
                .then(action("resetmomentum", SablePerm.FREEZE, SubLevelAction.RESET_MOMENTUM))
                .then(Commands.literal("rename")
                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.RENAME))
                        .then(subLevel().then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(SableCommands::rename))))
                .then(Commands.literal("rescue")
                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.RESCUE))
                        .then(subLevel().executes(ctx -> rescue(ctx, StrandedRescue.Mode.BACK))
                                .then(Commands.literal("restore")
                                        .executes(ctx -> rescue(ctx, StrandedRescue.Mode.BACK)))
                                .then(Commands.literal("remove")
                                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.DELETE))
                                        .executes(ctx -> rescue(ctx, StrandedRescue.Mode.DELETE)))))
                .then(Commands.literal("owner")
                        .then(subLevel().executes(SableCommands::showOwner)
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.ROLES))
                                        .executes(SableCommands::setOwner))))
                .then(Commands.literal("cleanup")
                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.BULK)
                                && (SableCleanupTools.canUse(source, SablePerm.DELETE)
                                || SableCleanupTools.canUse(source, SablePerm.DISASSEMBLE)))
                        .then(Commands.argument("days", IntegerArgumentType.integer(1, 3650))
                                .then(cleanupMode("preview", null, SablePerm.BULK))
                                .then(cleanupMode("delete", SubLevelAction.DELETE, SablePerm.DELETE))
                                .then(cleanupMode("disassemble", SubLevelAction.DISASSEMBLE, SablePerm.DISASSEMBLE))))
                .then(Commands.literal("backups")
                        .requires(source -> SableCleanupTools.canUse(source, SablePerm.RESTORE))
                        .then(Commands.literal("list")
                                .executes(ctx -> listBackups(ctx, ""))
                                .then(Commands.argument("search", StringArgumentType.greedyString())
                                        .executes(ctx -> listBackups(ctx, StringArgumentType.getString(ctx, "search")))))
                        .then(Commands.literal("restore")
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .suggests(SableCommands::suggestBackups)
                                        .then(Commands.literal("here").executes(ctx -> restore(ctx, false)))
                                        .then(Commands.literal("original").executes(ctx -> restore(ctx, true))))));
    }

    /**
     * Uses string() rather than word(), so a label with spaces can be given in double quotes; the
     * label suggestions below add those quotes.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> subLevel() {
        return Commands.argument("sublevel", StringArgumentType.string())
                .suggests(SableCommands::suggestSubLevels);
    }

    /**
     * Builds a one-argument verb gated by perm; these verbs always run with force false.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, SablePerm perm, SubLevelAction action) {
        return Commands.literal(name)
                .requires(source -> SableCleanupTools.canUse(source, perm))
                .then(subLevel().executes(ctx -> act(ctx, action, false)));
    }

    /** Resolves the sublevel argument to a known sub-level, by full uuid, short id, or rename label. */
    private static Found resolve(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String query = StringArgumentType.getString(ctx, "sublevel");
        // UUID.toString yields lowercase hex, so the lowered query is compared against ids, while
        // labels are compared case-insensitively against the raw query.
        String lower = query.toLowerCase(Locale.ROOT);
        List<Found> matches = new ArrayList<>();
        // Walks every loaded dimension, so a sub-level can be named from any dimension without
        // stating where it is.
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
            SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
            for (UUID id : locations.getAllKnownIds()) {
                String label = locations.get(id).map(SubLevelLocationData.Location::label).orElse(null);
                String uuid = id.toString();
                // An exact full uuid returns at once, even if other entries would match by label,
                // which gives a unique id a sure way through an ambiguous name.
                if (uuid.equals(lower)) {
                    return new Found(level, id, label);
                }
                // An id prefix counts only from four characters on. For example, "3f2a" matches
                // every id starting with 3f2a, but "3f" can only match a label equal to "3f".
                if ((lower.length() >= 4 && uuid.startsWith(lower)) || (label != null && label.equalsIgnoreCase(query))) {
                    matches.add(new Found(level, id, label));
                }
            }
        }
        // No match by prefix or label fails the command with a hint to use list.
        if (matches.isEmpty()) {
            throw new SimpleCommandExceptionType(Component.literal(
                    "No sub-level matches \"" + query + "\". Use its id or name; /sablecleanup list shows them.")).create();
        }
        // Several matches is an error rather than a guess. Up to five are named as an 8-character
        // id plus label; with seven matches, five are shown followed by ", ...".
        if (matches.size() > 1) {
            StringBuilder names = new StringBuilder();
            for (Found f : matches.subList(0, Math.min(5, matches.size()))) {
                names.append(names.isEmpty() ? "" : ", ")
                        .append(f.id().toString(), 0, 8)
                        .append(f.label() != null ? " (" + f.label() + ")" : "");
            }
            throw new SimpleCommandExceptionType(Component.literal("\"" + query + "\" matches "
                    + matches.size() + " sub-levels: " + names + (matches.size() > 5 ? ", ..." : "")
                    + ". Use its id.")).create();
        }
        // Exactly one match reached this point, so it is the target.
        return matches.get(0);
    }

    private static CompletableFuture<Suggestions> suggestSubLevels(CommandContext<CommandSourceStack> ctx,
                                                                   SuggestionsBuilder builder) {
        // Offers, for every known sub-level in every dimension, its 8-character id prefix and,
        // when present, its label.
        List<String> out = new ArrayList<>();
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
            SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
            for (UUID id : locations.getAllKnownIds()) {
                // Eight characters clear the four-character prefix rule in resolve. If two ids
                // share those eight characters, resolve reports both.
                out.add(id.toString().substring(0, 8));
                locations.get(id).map(SubLevelLocationData.Location::label).ifPresent(label ->
                        out.add(label.matches("[A-Za-z0-9_.+-]+") ? label : "\"" + label.replace("\"", "") + "\""));
            }
        }
        return SharedSuggestionProvider.suggest(out, builder);
    }

    // --- verbs ---------------------------------------------------------------

    private static int act(CommandContext<CommandSourceStack> ctx, SubLevelAction action, boolean force)
            throws CommandSyntaxException {
        // Resolution errors stop the command before any action; success always returns 1, whatever
        // the executor then does.
        Found found = resolve(ctx);
        SubLevelActionExecutor.perform(ctx.getSource(), found.level(), found.id(), action, force);
        return 1;
    }

    private static int rescue(CommandContext<CommandSourceStack> ctx, StrandedRescue.Mode mode)
            throws CommandSyntaxException {
        // Hands the target to the shared StrandedRescue instance; the mode picks between moving it
        // back and deleting it.
        Found found = resolve(ctx);
        StrandedRescue.INSTANCE.start(ctx.getSource(), found.level(), found.id(), mode);
        return 1;
    }

    private static int rename(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Found found = resolve(ctx);
        // Builds the same RenameSubLevelPayload type the network layer uses, carrying the level's
        // dimension id. The greedy name argument takes everything after the sub-level, spaces
        // included.
        SubLevelActionExecutor.executeRename(ctx.getSource(), new RenameSubLevelPayload(
                found.id(), found.level().dimension().location(), StringArgumentType.getString(ctx, "name")));
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx, String search) {
        // The search is lowercased and trimmed once; an empty search keeps every row.
        String q = search.toLowerCase(Locale.ROOT).trim();
        List<String> rows = new ArrayList<>();
        int total = 0;
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
            SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
            SubLevelCreatorData owners = SubLevelCreatorData.getOrCreate(level);
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // Each row is built first and then filtered as plain text. A search can therefore hit
            // the id prefix, label, owner, load state, dimension path or position.
            for (UUID id : locations.getAllKnownIds()) {
                SubLevelLocationData.Location location = locations.get(id).orElse(null);
                SubLevelOwner owner = owners.getOwner(id);
                String label = location != null && location.label() != null ? location.label() : "unnamed";
                String row = id.toString().substring(0, 8) + "  " + label
                        + "  by " + ownerText(owner)
                        + "  " + (container != null && container.getSubLevel(id) != null ? "loaded" : "unloaded")
                        + "  " + level.dimension().location().getPath()
                        + " " + (location != null ? location.pos().toShortString() : "?");
                // Because the filter runs before counting, total always equals rows.size() and
                // counts only matching rows.
                if (!q.isEmpty() && !row.toLowerCase(Locale.ROOT).contains(q)) continue;
                total++;
                rows.add(row);
            }
        }
        // Sorts by the text after the 8-character id and its two spaces. "1a2b3c4d  Ship  by ..."
        // sorts under "ship  by ...", so rows order by label first.
        rows.sort(Comparator.comparing(r -> r.substring(10).toLowerCase(Locale.ROOT)));
        // At most 30 rows are sent. The header still reports the full count and asks for a
        // narrower search when rows were cut.
        int shown = Math.min(30, rows.size());
        // A final copy of total, because the header's supplier lambda needs an effectively final
        // value.
        int count = total;
        ctx.getSource().sendSuccess(() -> Component.literal(count + " sub-level(s)"
                + (q.isEmpty() ? "" : " matching \"" + q + "\"")
                + (count > shown ? ", first " + shown + " (narrow it with a search)" : "") + ":"), false);
        for (String row : rows.subList(0, shown)) {
            ctx.getSource().sendSuccess(() -> Component.literal(" " + row), false);
        }
        // The command result is the number of matching sub-levels, not the number shown.
        return total;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Found found = resolve(ctx);
        ServerLevel level = found.level();
        // The location entry may be missing, in which case position and size fall back to
        // "unknown" or are left out.
        SubLevelLocationData.Location location = SubLevelLocationData.getOrCreate(level).get(found.id()).orElse(null);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        boolean loaded = container != null && container.getSubLevel(found.id()) != null;
        SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
        // Frozen is read from whether SubLevelLockData holds a lock record for the id, not from
        // the moderation flags.
        boolean frozen = SubLevelLockData.getOrCreate(level).isLockRecorded(found.id());

        List<String> lines = new ArrayList<>();
        // Unlike list, info prints the full uuid.
        lines.add((found.label() != null ? found.label() : "unnamed") + "  (" + found.id() + ")");
        lines.add("Where: " + level.dimension().location() + " "
                + (location != null ? location.pos().toShortString() : "unknown")
                + (loaded ? ", loaded" : ", unloaded"));
        lines.add("Owner: " + ownerText(SubLevelCreatorData.getOrCreate(level).getOwner(found.id())));
        // The created line appears only when lifetime data has a timestamp, read as epoch
        // milliseconds.
        SubLevelLifetimeData.getOrCreate(level).getCreatedAt(found.id())
                .ifPresent(created -> lines.add("Created: " + DATE.format(new Date(created))));
        // Size is shown only for a positive sizeX, and the block count only when it is positive.
        if (location != null && location.sizeX() > 0) {
            lines.add("Size: " + location.sizeX() + " x " + location.sizeY() + " x " + location.sizeZ()
                    + (location.blockCount() > 0 ? ", " + location.blockCount() + " blocks" : ""));
        }
        List<String> state = new ArrayList<>();
        if (frozen) state.add("frozen");
        if (flags.isBooted(found.id())) state.add("booted");
        if (flags.isSafeguarded(found.id())) state.add("guarded");
        if (flags.isIgnored(found.id())) state.add("ignored");
        // Collects every set flag; with none set the line reads "State: normal".
        lines.add("State: " + (state.isEmpty() ? "normal" : String.join(", ", state)));
        lines.forEach(line -> ctx.getSource().sendSuccess(() -> Component.literal(line), false));
        return 1;
    }

    private static int showOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Found found = resolve(ctx);
        // Reports the stored owner, or "unknown"; the reply names the sub-level by label, or by
        // 8-character id when it has none.
        String text = ownerText(SubLevelCreatorData.getOrCreate(found.level()).getOwner(found.id()));
        ctx.getSource().sendSuccess(() -> Component.literal((found.label() != null ? found.label()
                : found.id().toString().substring(0, 8)) + " is owned by " + text + "."), false);
        return 1;
    }

    private static int setOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Found found = resolve(ctx);
        // A profile argument can resolve a selector or name to several profiles, so any count
        // other than one is rejected before anything changes.
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
        if (profiles.size() != 1) {
            throw new SimpleCommandExceptionType(Component.literal("Give exactly one player.")).create();
        }
        GameProfile profile = profiles.iterator().next();
        SubLevelCreatorData.getOrCreate(found.level()).setOwner(found.level(), found.id(),
                new SubLevelOwner(profile.getId(), profile.getName(), SubLevelOwner.Source.REPORTED));
        String label = found.label() != null ? found.label() : found.id().toString().substring(0, 8);
        // The change is written to ActionLog under the sender's name before the confirmation.
        ActionLog.record(ctx.getSource().getServer(), ctx.getSource().getTextName(),
                "set owner", label, "", profile.getName());
        // The confirmation is sent with broadcast true, so it also goes to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(label + " now belongs to " + profile.getName() + "."), true);
        return 1;
    }

    private static String ownerText(SubLevelOwner owner) {
        // Renders "unknown" for no owner, otherwise "name (source label)".
        return owner == null ? "unknown" : owner.name() + " (" + owner.source().label() + ")";
    }

    /** Builds a bulk cleanup mode; a null action only previews the candidates. */
    private static LiteralArgumentBuilder<CommandSourceStack> cleanupMode(String name,
                                                                          SubLevelAction action,
                                                                          SablePerm perm) {
        // The bare mode works only on the sender's current level. "everywhere" covers all loaded
        // levels, and "force" exists only for real actions, so preview has no force.
        LiteralArgumentBuilder<CommandSourceStack> mode = Commands.literal(name)
                .requires(source -> SableCleanupTools.canUse(source, perm))
                .executes(ctx -> cleanup(ctx, action, false, false));
        LiteralArgumentBuilder<CommandSourceStack> everywhere = Commands.literal("everywhere")
                .executes(ctx -> cleanup(ctx, action, true, false));
        if (action != null) {
            mode.then(Commands.literal("force").executes(ctx -> cleanup(ctx, action, false, true)));
            everywhere.then(Commands.literal("force").executes(ctx -> cleanup(ctx, action, true, true)));
        }
        return mode.then(everywhere);
    }

    private static int cleanup(CommandContext<CommandSourceStack> ctx, SubLevelAction action,
                               boolean everywhere, boolean force) {
        // Brigadier has already limited days to 1 through 3650.
        int days = IntegerArgumentType.getInteger(ctx, "days");
        CommandSourceStack source = ctx.getSource();
        List<ServerLevel> levels = new ArrayList<>();
        if (everywhere) {
            source.getServer().getAllLevels().forEach(levels::add);
        } else {
            // Without everywhere, the target is the level the command source is in.
            levels.add(source.getLevel());
        }
        int total = 0;
        for (ServerLevel level : levels) {
            // Candidates come from CleanupPolicy per level, and dimensions with none are skipped
            // silently.
            List<CleanupPolicy.Candidate> found = CleanupPolicy.find(level, days);
            if (found.isEmpty()) continue;
            total += found.size();
            String dimension = level.dimension().location().toString();
            // Preview prints at most 15 candidates per dimension in the order find returns them;
            // the header still gives that dimension's full count.
            if (action == null) {
                source.sendSuccess(() -> Component.literal(found.size() + " abandoned in " + dimension
                        + " (idle, owner away " + days + "+ days). Most idle first:"), false);
                for (CleanupPolicy.Candidate c : found.subList(0, Math.min(15, found.size()))) {
                    BlockPos p = c.pos();
                    source.sendSuccess(() -> Component.literal(" " + c.id().toString().substring(0, 8)
                            + "  " + c.label() + " by " + (c.owner() != null ? c.owner() : "unknown")
                            + ", idle " + c.idleDays() + " d, at " + p.toShortString()), false);
                }
            } else {
                // The start is logged with the dimension and whether force was given before the
                // bulk job is queued.
                ActionLog.record(source.getServer(), source.getTextName(),
                        "cleanup " + SubLevelActionExecutor.actionName(action),
                        found.size() + " sub-level(s)", dimension,
                        "started (idle and owner away " + days + "+ days" + (force ? ", force" : "") + ")");
                // One BulkJobs run per dimension, handed only the candidate ids and the force
                // flag.
                BulkJobs.INSTANCE.start(source, level,
                        SubLevelContainer.getContainer(level), action,
                        found.stream().map(CleanupPolicy.Candidate::id).toList(), force);
            }
        }
        // With no candidates in any scanned level, a single message names the days and the scope.
        if (total == 0) {
            source.sendSuccess(() -> Component.literal("Nothing abandoned (idle and owner away for " + days
                    + "+ days)" + (everywhere ? " in any dimension." : " in this dimension.")), false);
        } else if (action == null) {
            // After a preview, the reply shows the follow-up command and says whether backups are
            // on, which is true when SableLimits.BACKUP_DAYS is above zero.
            source.sendSuccess(() -> Component.literal("Then: /sablecleanup cleanup " + days + " delete|disassemble"
                    + (everywhere ? " everywhere" : "") + (SableLimits.BACKUP_DAYS.get() > 0
                    ? " (each is backed up first)." : " (backups are OFF).")), false);
        }
        // Returns the candidate count over all scanned levels, whether previewed or queued.
        return total;
    }

    private static int listBackups(CommandContext<CommandSourceStack> ctx, String search) {
        String q = search.toLowerCase(Locale.ROOT).trim();
        // Keeps backups whose file name contains the lowercased search, in the order
        // SubLevelBackups.list gives.
        List<SubLevelBackups.Entry> all = SubLevelBackups.list(ctx.getSource().getServer()).stream()
                .filter(entry -> q.isEmpty() || entry.fileName().toLowerCase(Locale.ROOT).contains(q))
                .toList();
        ctx.getSource().sendSuccess(() -> Component.literal(all.size() + " backup(s), newest first"
                + (all.size() > 20 ? " (first 20; narrow it with a search)" : "") + ":"), false);
        // Sends at most 20 entries. Sizes use whole kilobytes by integer division, so 1500 bytes
        // shows as 1 KB.
        for (SubLevelBackups.Entry e : all.subList(0, Math.min(20, all.size()))) {
            ctx.getSource().sendSuccess(() -> Component.literal(" " + e.fileName() + "  "
                    + e.sizeBytes() / 1024L + " KB"), false);
        }
        return all.size();
    }

    private static CompletableFuture<Suggestions> suggestBackups(CommandContext<CommandSourceStack> ctx,
                                                                 SuggestionsBuilder builder) {
        // Suggests every backup file name; the restore command's file argument is read with
        // string().
        return SharedSuggestionProvider.suggest(SubLevelBackups.list(ctx.getSource().getServer()).stream()
                .map(SubLevelBackups.Entry::fileName), builder);
    }

    private static int restore(CommandContext<CommandSourceStack> ctx, boolean original) {
        // "original" passes true and "here" passes false; all further checks and feedback come
        // from SubLevelRestore.
        SubLevelRestore.restore(ctx.getSource(), StringArgumentType.getString(ctx, "file"), original);
        return 1;
    }
}
