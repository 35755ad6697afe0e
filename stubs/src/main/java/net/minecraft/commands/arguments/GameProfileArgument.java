// Stand-in for the game's GameProfileArgument (not served by any registry): player names (comma-free words) or
// the selectors @s, @p and @a, resolved against online players and the profile cache.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    private static final SimpleCommandExceptionType UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(Component.literal("That player does not exist"));

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        // Only one letter is read after the @, and bracketed selector arguments are not parsed,
        // unlike the game's entity-selector parser. Here @p gives the source's own player rather
        // than the nearest one. An @a with nobody online throws the unknown-player error where the
        // game reports that no player was found.
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            String selector = reader.canRead() ? String.valueOf(reader.read()) : "";
            return switch (selector) {
                case "a" -> source -> {
                    List<GameProfile> out = new ArrayList<>();
                    for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) out.add(p.getGameProfile());
                    if (out.isEmpty()) throw UNKNOWN_PLAYER.create();
                    return out;
                };
                case "s", "p" -> source -> List.of(source.getPlayerOrException().getGameProfile());
                default -> {
                    reader.setCursor(start);
                    throw CommandSyntaxException.at(reader, "Unknown selector type '@" + selector + "'");
                }
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(name);
            if (online != null) return List.of(online.getGameProfile());
            return List.of(source.getServer().getProfileCache().get(name).orElseThrow(UNKNOWN_PLAYER::create));
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online player names are offered, without the @-selector suggestions the game also
        // lists.
        if (context.getSource() instanceof SharedSuggestionProvider source) {
            return SharedSuggestionProvider.suggest(source.getOnlinePlayerNames(), builder);
        }
        return Suggestions.empty();
    }
}
