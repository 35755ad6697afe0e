// Stand-in for the game's Commands (not served by any registry): the server's command dispatcher with the game's own
// /setblock, /fill, /summon and /save-all, and the builder shortcuts; a failing command line tells its source why.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public class Commands {
    /**
     * This limit is fixed here. The game reads it from the commandModificationBlockLimit game
     * rule, whose default is the same 32768.
     */
    private static final int MAX_FILL = 32768;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only these four commands exist, without the game's extra forms: setblock and fill take no
     * mode such as replace, keep or destroy, summon takes no NBT, and save-all has no flush
     * variant.
     */
    public Commands() {
        dispatcher.register(literal("setblock").requires(s -> s.hasPermission(2))
                .then(argument("pos", new BlockPosArgument()).then(argument("block", new BlockStateArgument())
                        .executes(ctx -> {
                            BlockPos pos = ctx.getArgument("pos", BlockPosArgument.Coordinates.class).at(ctx.getSource());
                            BlockState state = ctx.getArgument("block", BlockState.class);
                            // Unlike the game, the target is not checked for being in a loaded
                            // area, and no neighbour update follows a successful set.
                            if (!ctx.getSource().getLevel().setBlock(pos, state, 2)) {
                                throw new SimpleCommandExceptionType(Component.literal("Could not set the block")).create();
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at "
                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                            return 1;
                        }))));
        dispatcher.register(literal("fill").requires(s -> s.hasPermission(2))
                .then(argument("from", new BlockPosArgument()).then(argument("to", new BlockPosArgument())
                        .then(argument("block", new BlockStateArgument()).executes(ctx -> {
                            BlockPos a = ctx.getArgument("from", BlockPosArgument.Coordinates.class).at(ctx.getSource());
                            BlockPos b = ctx.getArgument("to", BlockPosArgument.Coordinates.class).at(ctx.getSource());
                            BlockState state = ctx.getArgument("block", BlockState.class);
                            long volume = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1)
                                    * (Math.abs(a.getZ() - b.getZ()) + 1);
                            if (volume > MAX_FILL) {
                                throw new SimpleCommandExceptionType(Component.literal("Too many blocks in the specified area (maximum "
                                        + MAX_FILL + ", specified " + volume + ")")).create();
                            }
                            int changed = 0;
                            for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
                                for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                                    for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                                        // As with setblock, no neighbour update is sent for the
                                        // changed blocks, which the game does after filling.
                                        if (ctx.getSource().getLevel().setBlock(new BlockPos(x, y, z), state, 2)) changed++;
                                    }
                                }
                            }
                            if (changed == 0) throw new SimpleCommandExceptionType(Component.literal("No blocks were filled")).create();
                            int count = changed;
                            ctx.getSource().sendSuccess(() -> Component.literal("Successfully filled " + count + " block(s)"), true);
                            return changed;
                        })))));
        dispatcher.register(literal("summon").requires(s -> s.hasPermission(2))
                .then(argument("entity", new EntityTypeArgument()).executes(ctx -> summon(ctx.getSource(),
                                ctx.getArgument("entity", EntityType.class), ctx.getSource().getPosition()))
                        .then(argument("pos", new BlockPosArgument()).executes(ctx -> {
                            // The game's summon takes a three-dimensional position that accepts
                            // decimal absolute values. Here the block-position parser reads
                            // absolute values with Integer.parseInt, so "10.5" is rejected and
                            // only whole numbers or ~ offsets work.
                            BlockPosArgument.Coordinates at = ctx.getArgument("pos", BlockPosArgument.Coordinates.class);
                            double[] base = {ctx.getSource().getPosition().x, ctx.getSource().getPosition().y, ctx.getSource().getPosition().z};
                            double[] pos = new double[3];
                            // a whole absolute x or z means the block's centre
                            for (int i = 0; i < 3; i++) pos[i] = at.relative()[i] ? base[i] + at.value()[i] : at.value()[i] + (i == 1 ? 0 : 0.5);
                            return summon(ctx.getSource(), ctx.getArgument("entity", EntityType.class), new Vec3(pos[0], pos[1], pos[2]));
                        }))));
        dispatcher.register(literal("save-all").requires(s -> s.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), true);
            ctx.getSource().getServer().saveEverything();
            ctx.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
            return 1;
        }));
    }

    private static int summon(CommandSourceStack source, EntityType<?> type, Vec3 pos) throws CommandSyntaxException {
        if (source.getLevel().isOutsideBuildHeight(BlockPos.containing(pos.x, pos.y, pos.z))) {
            throw new SimpleCommandExceptionType(Component.literal("Invalid position for summon")).create();
        }
        // Unlike the game, a mob made here gets no finalizeSpawn call, and there is no passenger
        // or duplicate-UUID handling.
        Entity entity = type.create(source.getLevel());
        if (entity == null) throw new SimpleCommandExceptionType(Component.literal("Unable to summon entity")).create();
        entity.moveTo(pos.x, pos.y, pos.z, 0, 0);
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getDisplayName().getString()), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading "/" is dropped); errors go to the source as failures. Returns the result or 0. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            // On a syntax error, the message sent is brigadier's full text, which already includes
            // the position and context. The game sends the raw message and, separately, the input
            // with a marker where parsing stopped.
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /** x y z, each a number or ~ (optionally ~n) relative to where the source is. */
    private static final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
        record Coordinates(double[] value, boolean[] relative) {
            BlockPos at(CommandSourceStack source) {
                double[] base = {source.getPosition().x, source.getPosition().y, source.getPosition().z};
                int[] out = new int[3];
                for (int i = 0; i < 3; i++) out[i] = (int) Math.floor(relative[i] ? base[i] + value[i] : value[i]);
                return new BlockPos(out[0], out[1], out[2]);
            }
        }

        @Override
        public Coordinates parse(StringReader reader) throws CommandSyntaxException {
            // Only absolute and ~ coordinates are read. The game's ^ local coordinates reach
            // Integer.parseInt here and fail as "Expected a block position coordinate".
            double[] value = new double[3];
            boolean[] relative = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
                    reader.skip();
                }
                int start = reader.getCursor();
                if (reader.canRead() && reader.peek() == '~') {
                    relative[i] = true;
                    reader.skip();
                    start = reader.getCursor();
                }
                while (reader.canRead() && reader.peek() != ' ') reader.skip();
                String number = reader.getString().substring(start, reader.getCursor());
                try {
                    value[i] = number.isEmpty() && relative[i] ? 0 : relative[i] ? Double.parseDouble(number) : Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    reader.setCursor(start);
                    throw CommandSyntaxException.at(reader, "Expected a block position coordinate");
                }
            }
            return new Coordinates(value, relative);
        }
    }

    /** An entity type id. */
    private static final class EntityTypeArgument implements ArgumentType<EntityType<?>> {
        @Override
        public EntityType<?> parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String id = reader.getString().substring(start, reader.getCursor());
            ResourceLocation location = ResourceLocation.tryParse(id);
            // Any registered entity type is accepted, including types that the game's summon
            // rejects as not summonable.
            EntityType<?> type = location == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(location).orElse(null);
            if (type == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Can't find element '" + id + "' of type 'minecraft:entity_type'");
            }
            return type;
        }
    }

    /** A block id with optional [property=value,...]. */
    private static final class BlockStateArgument implements ArgumentType<BlockState> {
        @Override
        public BlockState parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '[') reader.skip();
            String id = reader.getString().substring(start, reader.getCursor());
            ResourceLocation location = ResourceLocation.tryParse(id);
            Block block = location == null ? null : BuiltInRegistries.BLOCK.getOptional(location).orElse(null);
            if (block == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown block type '" + id + "'");
            }
            BlockState state = block.defaultBlockState();
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    int at = reader.getCursor();
                    while (reader.canRead() && reader.peek() != '=') reader.skip();
                    String name = reader.getString().substring(at, reader.getCursor()).trim();
                    if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value for property '" + name + "'");
                    reader.skip();
                    int valueAt = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
                    String value = reader.getString().substring(valueAt, reader.getCursor()).trim();
                    // A property given twice is simply set again, and the later value wins,
                    // whereas the game rejects the repeat. No trailing {nbt} block data is read
                    // either.
                    Property<?> property = block.getStateDefinition().getProperty(name);
                    if (property == null) {
                        reader.setCursor(at);
                        throw CommandSyntaxException.at(reader, "Block " + id + " does not have property '" + name + "'");
                    }
                    state = with(state, property, value, reader);
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                }
                if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected closing ] for block state properties");
                reader.skip();
            }
            return state;
        }

        private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
                                                                 StringReader reader) throws CommandSyntaxException {
            T parsed = property.getValue(value).orElse(null);
            if (parsed == null) {
                throw CommandSyntaxException.at(reader, "Block does not accept '" + value + "' for " + property.getName() + " property");
            }
            return state.setValue(property, parsed);
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
            List<String> ids = new ArrayList<>();
            for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
                ids.add(id.toString());
                ids.add(id.getPath());
            }
            return SharedSuggestionProvider.suggest(ids, builder);
        }
    }
}
