// Stand-in for brigadier's CommandDispatcher (not served by any registry): registers trees, parses, runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line (without a leading slash) against the tree and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = parse(root, reader, source, args);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (node != root) {
            if (!reader.canRead()) {
                if (node.getCommand() != null) return node;
                throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
            }
            if (reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        // Every usable child is tried, literals first, and a failure deeper down falls back to the
        // next sibling; brigadier tries only the literal whose name matches the word when there is
        // one, and otherwise only the arguments.
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (!literal.getLiteral().equals(readWord(reader))) continue;
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArgs.put(argument.getName(), argument.getType().parse(reader));
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument");
                    }
                }
                CommandNode<S> found = parse(child, reader, source, childArgs);
                args.putAll(childArgs);
                return found;
            } catch (CommandSyntaxException e) {
                // The error that got furthest into the line is kept and rethrown; brigadier
                // rethrows a child's error only when exactly one child failed, and otherwise
                // reports an unknown command or argument.
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        reader.setCursor(start);
        if (best != null) throw best;
        throw CommandSyntaxException.at(reader, node == root ? "Unknown command"
                : reader.canRead() ? "Incorrect argument for command" : "Unknown or incomplete command");
    }

    private void suggest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                         List<Suggestion> out) {
        int start = reader.getCursor();
        String input = reader.getString();
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            boolean lastWord = input.indexOf(' ', start) < 0;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (lastWord) {
                    // Matched case-sensitively and added even when the word is already typed in
                    // full, whereas brigadier compares in lower case and drops a suggestion equal
                    // to the typed text.
                    if (literal.getLiteral().startsWith(input.substring(start))) out.add(new Suggestion(start, literal.getLiteral()));
                    continue;
                }
                if (!literal.getLiteral().equals(readWord(reader))) continue;
                reader.skip();
                suggest(child, reader, source, args, out);
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                Map<String, Object> childArgs = new HashMap<>(args);
                boolean typing;
                try {
                    childArgs.put(argument.getName(), argument.getType().parse(reader));
                    typing = !reader.canRead();
                } catch (CommandSyntaxException e) {
                    typing = true;
                }
                if (typing) {
                    SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
                    CommandContext<S> context = new CommandContext<>(source, args);
                    try {
                        Suggestions found = argument.getCustomSuggestions() != null
                                ? argument.getCustomSuggestions().getSuggestions(context, builder).join()
                                : argument.getType().listSuggestions(context, builder).join();
                        out.addAll(found.getList());
                    } catch (CommandSyntaxException ignored) {
                        // no completions for this argument
                    }
                } else if (reader.peek() == ' ') {
                    reader.skip();
                    suggest(child, reader, source, childArgs, out);
                }
            }
        }
    }

    private static String readWord(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /** Literals first, so a fixed word wins over an argument that would also accept it. */
    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) out.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) out.add(c);
        return out;
    }
}
